/*
 * Shows live VPN connection details: status, the always-on and per-app flags, traffic counters, an
 * elapsed-time chronometer, and the server URL and server and client IP addresses. A one-second
 * countdown timer refreshes the status fields; onResume starts it and onPause cancels it. A
 * background task, launched from onCreate only when already connected, resolves the addresses once
 * and writes them into the views through a weak reference to the activity.
 */
package com.pelvaro.citrixvpn;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.pelvaro.CitrixVPN.R;
import com.pelvaro.worx.sdk.CtxLog;
import com.google.android.material.navigation.NavigationView;

import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;

import net.zentanor.TrafficStats;

public class StatisticsActivity extends BaseNavigationActivity {
    private static final String TAG = StatisticsActivity.class.getSimpleName();

    private TextView alwaysOnView;
    private TextView bytesSentView;
    private TextView bytesReceivedView;
    private TextView statusView;
    private TextView serverAddressView;
    private TextView perAppVpnView;
    /**
     * Null until onCreate looks it up; the timer's stop path still checks it before use.
     */
    private Chronometer connectionChronometer = null;
    private TextView serverIpView;
    private TextView clientIpView;
    /**
     * Replaced by a new timer on every resume, and only the latest one is cancelled in onPause.
     */
    private CountDownTimer updateTimer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppToolbar);
        setContentView(R.layout.activity_statistics);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.startpage_drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
            R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        bytesSentView = findViewById(R.id.tViewBytesSentVal);
        bytesReceivedView = findViewById(R.id.tViewBytesReceivedVal);
        statusView = findViewById(R.id.tViewStatusVal);
        serverAddressView = findViewById(R.id.tViewServerAddressVal);
        alwaysOnView = findViewById(R.id.tViewAlwaysOnVal);
        perAppVpnView = findViewById(R.id.tViewPerAppVpnVal);
        connectionChronometer = findViewById(R.id.chronoConnection);
        serverIpView = findViewById(R.id.tViewServerIpVal);
        clientIpView = findViewById(R.id.tViewClientIpVal);

        // Addresses are resolved once per creation. A connection made later while this screen
        // stays open leaves the address fields empty until the activity is created again.
        if (VpnManager.getInstance().isConnected()) {
            new ServerInfoTask().execute(this);
        }
    }

    @Override
    protected void onPause() {
        // Stops ticks while the screen is not in the foreground, so no views are updated in the
        // background; onResume starts a new timer.
        if (updateTimer != null) {
            updateTimer.cancel();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startUpdates();
    }

    void startUpdates() {

        final Context appContext = getApplicationContext();

        // one year max
        this.updateTimer = new CountDownTimer(1000L*3600*24*365, 1000L) {
            // Fires every 1000 ms for up to 365 days (31,536,000,000 ms); onFinish does nothing,
            // so updates simply stop after that span.
            @Override
            public void onTick(long millisUntilFinished) {
                // Read before the connection check on every tick; only the connected branch uses
                // it, as elapsed seconds for the chronometer.
                long rxBytes = TrafficStats.getThreshold();
                // When disconnected, the server and client fields are blanked and the chronometer
                // hidden. The timer keeps ticking, so the status fields update again once a
                // connection is reported.
                if (!VpnManager.getInstance().isConnected()) {
                    statusView.setText(getResources().getString(R.string.StatusDisconnected));
                    serverAddressView.setText("");
                    serverIpView.setText("");
                    clientIpView.setText("");
                    connectionChronometer.setVisibility(View.INVISIBLE);
                } else {
                    updateConnected(rxBytes);
                }
            }

            private void applyYesNo(TextView view, boolean value, int yesRes, int noRes) {
                // Picks the yes or no string resource from the flag; both callers pass
                // R.string.yes and R.string.no.
                view.setText(getString(!value ? noRes : yesRes));
            }

            private void updateConnected(long rxBytes) {
                statusView.setText(VpnManager.getInstance().getStatusText());
                applyYesNo(alwaysOnView, VpnManager.getInstance().isAlwaysOn(),
                    R.string.yes, R.string.no);

                applyYesNo(perAppVpnView, VpnManager.getInstance().isPerAppVpn(),
                    R.string.yes, R.string.no);

                // A non-negative value is treated as elapsed seconds: the base is set that many
                // seconds before now, so a value of 90 makes the chronometer read 01:30.
                if (rxBytes >= 0) {
                    CtxLog.g(TAG, "get transaction bytes");

                    connectionChronometer.setVisibility(View.VISIBLE);
                    connectionChronometer.setBase(SystemClock.elapsedRealtime() -
                        rxBytes*1000);
                    connectionChronometer.start();

                    // Counts are shown as human-readable size strings, formatted with the
                    // application context captured before the timer was created.
                    bytesSentView.setText(Formatter.formatFileSize(appContext,TrafficStats.getRxBytes()));

                    bytesReceivedView.setText(Formatter.formatFileSize(appContext, TrafficStats.getTxBytes()));
                } else {
                    // A negative value stops the chronometer and cancels this timer, so no further
                    // ticks happen until the next onResume creates a new one.
                    if (connectionChronometer != null)
                        connectionChronometer.stop();
                    if (updateTimer != null)
                        updateTimer.cancel();
                }
            }

            @Override
            public void onFinish() {
            }
        }.start();
    }

    /**
     * Static, so it holds no hidden reference to the activity; it reaches the activity only
     * through the weak reference set in doInBackground.
     */
    private static class ServerInfoTask extends AsyncTask<StatisticsActivity, Void, Void> {

        /**
         * All three start empty, so the views are set to empty text for any value that could not
         * be resolved.
         */
        private String serverIp = "";
        private String clientIp = "";
        private String serverUrl = "";
        private WeakReference activityRef;

        @Override
        protected Void doInBackground(StatisticsActivity... params) {

            // Only the first argument is used; onCreate calls execute with exactly one activity.
            activityRef = new WeakReference<>(params[0]);

            try {
                CtxLog.g(TAG,"get server address");
                // The connection name is parsed as a URL. A value that is not a URL throws
                // MalformedURLException, which leaves all three strings empty and skips
                // findClientIp as well.
                URL url = new URL(VpnManager.getInstance().getConnectionName());
                serverUrl = url.toString();
                // Host name lookup, done here on the background thread because it may wait on the
                // network.
                serverIp = InetAddress.getByName(url.getHost()).getHostAddress();
                clientIp = findClientIp();
            } catch (UnknownHostException | MalformedURLException e) {
                CtxLog.g(TAG, "Can't determine gateway address: " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread. A null result means the activity has been garbage
            // collected, so the resolved values are dropped.
            StatisticsActivity act = (StatisticsActivity)activityRef.get();
            if( act != null ) {
                act.serverAddressView.setText(serverUrl);
                act.serverIpView.setText(serverIp);
                act.clientIpView.setText(clientIp);
            }
        }

        /**
         * Returns the first non-loopback IPv4 address of a point-to-point interface whose name
         * starts with "tun". Returns an empty string when no such address exists or when listing
         * the interfaces fails.
         */
        private String findClientIp() {
            try {
                CtxLog.Detail(StatisticsActivity.TAG,"get client ip of device");
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                     en.hasMoreElements(); ) {
                    NetworkInterface intf = en.nextElement();
                    if (intf.isPointToPoint() && intf.getName().startsWith("tun")) {
                        CtxLog.g(TAG, "next element : " + intf);
                        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                            InetAddress inetAddress = enumIpAddr.nextElement();
                            // IPv6 addresses on the tunnel are skipped, and the first matching
                            // IPv4 address ends the whole search.
                            if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                                return inetAddress.getHostAddress();
                            }
                        }
                    }
                }
            } catch (SocketException ex) {
                CtxLog.g(TAG, "Can't determine VPN tunnel IP: "+ex.getMessage());
            }
            return "";
        }
    }
}
