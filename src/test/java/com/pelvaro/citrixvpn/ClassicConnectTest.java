package com.pelvaro.citrixvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelvaro.CitrixVPN.R;
import com.pelvaro.vpn.service.CitrixVpnServiceWrapper;
import com.pelvaro.vpn.service.TunnelTest;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.tun.TunStandIn;

/** Issues 7, 9 and 10 from the main screen: switch on, the classic sign-in, the tunnel, Statistics, switch off. */
public class ClassicConnectTest extends ConnectSteps {
    @Test
    public void connectSignInTunnelStatisticsDisconnect() throws Exception {
        CompoundButton connect = open("alice:secret");
        try {
            blockUntrusted(false);
            connect.setChecked(true);
            // The gateway's certificate is not one the device trusts: the user is asked and accepts.
            dialog(R.string.certNotTrustedDialogTitle).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            signIn("alice", "wrong");
            dialog(R.string.invalidCredentials).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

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
        }
    }
}
