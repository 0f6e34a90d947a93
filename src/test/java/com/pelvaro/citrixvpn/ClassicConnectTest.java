package com.pelvaro.citrixvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelvaro.CitrixVPN.R;
import com.pelvaro.cas.services.EventSendJobService;
import com.pelvaro.vpn.service.CitrixVpnServiceWrapper;
import com.pelvaro.vpn.service.TunnelTest;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.AnalyticsService;
import standin.tun.TunStandIn;
import tap.analytics.AnalyticsManager;

/** From the main screen: switch on, the classic sign-in, the tunnel and its event, Statistics, switch off. */
public class ClassicConnectTest extends ConnectSteps {
    @Test
    public void connectSignInTunnelStatisticsDisconnect() throws Exception {
        AnalyticsService analytics = new AnalyticsService(60_000);
        RuntimeEnvironment.getApplication().getSharedPreferences(AnalyticsManager.PREFS_NAME, 0).edit()
                .putString(AnalyticsManager.KEY_SERVICE_URL, analytics.serviceUrl()).commit();
        CompoundButton connect = open("alice:secret");
        try {
            blockUntrusted(false);
            connect.setChecked(true);
            // The gateway's certificate is not one the device trusts: the user is asked and accepts.
            dialog(R.string.certNotTrustedDialogTitle).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            signIn("alice", "wrong");
            dialog(R.string.invalidCredentials).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            // The user switches on and closes the main screen before the gateway asks the password, then opens it again.
            ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
            await("the connection", () -> ConnectionsTest.row(closed.get(), "Gateway"));
            ((CompoundButton) closed.get().findViewById(R.id.connectSwitch)).setChecked(true);
            closed.pause().stop().destroy();
            await("the password asked with no screen", () -> ShadowLog.getLogsForTag("CtxVpnManager").stream()
                    .anyMatch(l -> l.msg.startsWith("UI callbacks are not attached")));
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            await("the connection", () -> ConnectionsTest.row(main, "Gateway"));
            connect = main.findViewById(R.id.connectSwitch);

            // Again, with the right password (the accepted certificate is remembered): the tunnel comes up.
            connect.setChecked(true);
            signIn("alice", "secret");
            // Android's VPN consent, which the user grants.
            Intent consent = await("the VPN consent", () -> shadowOf(main).getNextStartedActivity());
            shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null);
            Intent service = await("the VPN service", () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
            CitrixVpnServiceWrapper vpn = Robolectric.buildService(CitrixVpnServiceWrapper.class, service).create().startCommand(0, 1).get();
            await("connected", connect::isChecked);
            String cookie = service.getStringExtra("COOKIE").substring("NSC_AAAC=".length());
            assertEquals("alice", signIn.user(cookie));

            // The tunnel's event, with the tunnel's status, reaches the analytics service by the upload job.
            JobScheduler jobs = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
            JsonObject event = await("the tunnel event", () -> {
                JobInfo job = jobs.getPendingJob(1000002);
                if (job != null) {
                    Robolectric.buildService(EventSendJobService.class).create().get().onStartJob(new JobParameters(null, null,
                            job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
                }
                return analytics.received().stream().filter(e -> "vpn_tunnel".equals(e.get("type").getAsString()))
                        .map(e -> e.getAsJsonObject("payload")).findFirst().orElse(null);
            });
            assertEquals("true", event.get("tunnel_success").getAsString());
            assertEquals("Success", event.get("result").getAsString());
            assertEquals("OFF", event.get("split_tunnel").getAsString());

            // An app's datagram goes through the tunnel to a server on this machine and its answer comes back.
            try (DatagramSocket echo = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
                echo.setSoTimeout(10000);
                TunStandIn.write(TunnelTest.udp(InetAddress.getByName("10.8.0.2"), 6000, echo.getLocalAddress(),
                        echo.getLocalPort(), "ping".getBytes()));
                DatagramPacket d = new DatagramPacket(new byte[1500], 1500);
                echo.receive(d);
                echo.send(d);
                TunnelTest.nextFrom(echo.getLocalPort());
            }

            // Statistics (drawer) shows the connection and counts the bytes.
            main.findViewById(R.id.nav_statistics).performClick();
            Activity stats = Robolectric.buildActivity(StatisticsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(stats.getString(R.string.StatusConnected), ((TextView) stats.findViewById(R.id.tViewStatusVal)).getText().toString());
            assertEquals("24 B", ((TextView) stats.findViewById(R.id.tViewBytesSentVal)).getText().toString());
            assertEquals("24 B", ((TextView) stats.findViewById(R.id.tViewBytesReceivedVal)).getText().toString());

            // Switch off: the service stops and the session ends at the gateway.
            connect.setChecked(false);
            await("logged off", () -> signIn.user(cookie) == null);
            assertTrue(shadowOf(vpn).isStoppedBySelf());
        } finally {
            gateway.close();
            analytics.stop();
        }
    }
}
