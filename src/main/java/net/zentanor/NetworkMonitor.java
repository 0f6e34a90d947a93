/*
 * Process-wide Observable that tells observers when the device gains network connectivity. listen
 * registers one static broadcast receiver for connectivity changes, using the application context
 * so the registration is not tied to the caller. The receiver queries the active network and, only
 * when it is connected, marks the singleton changed and notifies observers. getInstance and
 * getDefault return the same object.
 */
package net.zentanor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.util.VpnUtils;
import com.pelvaro.worx.sdk.CtxLog;

import java.util.Observable;

public class NetworkMonitor extends Observable {
    private static final NetworkMonitor INSTANCE = new NetworkMonitor();
    private boolean connected = false;

    static NetworkMonitor getInstance() {
        return INSTANCE;
    }

    private NetworkMonitor() {
    }

    private boolean listening = false;

    /** From the first tunnel on, the process hears connectivity changes; observers come and go. */
    public synchronized void listen(Context context) {
        // Guarded by the instance lock, so repeated calls register the receiver only once.
        if (!listening) {
            listening = true;
            VpnUtils.registerReceiverCompat(true, context.getApplicationContext(), receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public static NetworkMonitor getDefault() {
        return INSTANCE;
    }

    private static final BroadcastReceiver receiver = new BroadcastReceiver() {

        @SuppressWarnings("deprecation")
        private boolean isNetworkConnected(Context context) {
            NetworkInfo activeNetwork = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (isNetworkConnected(context)) {
                CtxLog.b("CR", "connected");
                // notifyObservers does nothing unless setChanged was called first.
                NetworkMonitor.getInstance().setChanged();
                NetworkMonitor.getInstance().notifyObservers();
                return;
            }

            // Loss of connectivity is only logged, and observers hear nothing.
            CtxLog.b("CR", "network disconnected");
        }
    };

}
