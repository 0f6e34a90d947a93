package com.pelvaro.vpn.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CompoundButton;

import com.pelvaro.CitrixVPN.R;
import com.pelvaro.citrixvpn.ConnectSteps;

import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import standin.tun.TunStandIn;

/**
 * The tunnel from the main screen's connect: the status notification, a DNS query answered through the gateway (also
 * after a lookup that failed), a TCP flow to a local echo server both ways, a connection to the listener that no flow
 * announced closed, and a session the gateway ends reported as timed out (5003). The test
 * plays the kernel for the proxy listener on the tunnel address: this machine's own IPv4 address, so it can be bound
 * (the app replaces a loopback tunnel address by one of its own).
 */
public class TunnelTest extends ConnectSteps {
    @Test
    public void tunnelFromTheConnect() throws Exception {
        InetAddress iip = ownAddress();
        assertNotNull("this machine has no IPv4 address but loopback", iip);
        CompoundButton connect = open("alice:secret", "tunnel.iip=" + iip.getHostAddress(), "dns.intranet.example=127.0.0.7",
                "dns.v6.intranet.example=[fd00::7]");
        try (ServerSocket echo = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            daemon(() -> {
                try (Socket s = echo.accept()) {
                    InputStream in = s.getInputStream();
                    byte[] buffer = new byte[1500];
                    for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                        s.getOutputStream().write(buffer, 0, n);
                    }
                }
                return null;
            });
            blockUntrusted(false);
            connect.setChecked(true);
            dialog(R.string.certNotTrustedDialogTitle).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            signIn("alice", "secret");
            Intent consent = await("the VPN consent", () -> shadowOf(main).getNextStartedActivity());
            shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null);
            Intent service = await("the VPN service", () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
            Robolectric.buildService(CitrixVpnServiceWrapper.class, service).create().startCommand(0, 1);
            await("connected", connect::isChecked);

            // The status notification says connected.
            NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
            Notification status = await("the status notification", () -> shadowOf(notifications).getNotification(201));
            assertEquals(main.getString(R.string.StatusConnected), status.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

            // DNS: a name the gateway resolves to an IPv6 address gets no answer; once the tunnel is quiet, a
            // query to the tunnel's DNS server still comes back with the gateway's answer.
            TunStandIn.write(udp(iip, 5354, TunStandIn.dns, 53, org.xbill.DNS.Message.newQuery(
                    Record.newRecord(Name.fromString("v6.intranet.example."), Type.A, DClass.IN)).toWire()));
            for (byte[] p = TunStandIn.next(2000); p != null; p = TunStandIn.next(2000)) { }
            org.xbill.DNS.Message query = org.xbill.DNS.Message.newQuery(
                    Record.newRecord(Name.fromString("intranet.example."), Type.A, DClass.IN));
            TunStandIn.write(udp(iip, 5353, TunStandIn.dns, 53, query.toWire()));
            byte[] reply = nextFrom(53);
            org.xbill.DNS.Message answer = new org.xbill.DNS.Message(Arrays.copyOfRange(reply, 28, reply.length));
            assertEquals("127.0.0.7",
                    ((ARecord) answer.getSection(Section.ANSWER).get(0)).getAddress().getHostAddress());

            // TCP: SYN and data from an app; what the VPN sends to its listener (port 3128) is carried by a
            // real socket, as the kernel would, and the listener's reply goes back into the interface.
            InetAddress server = InetAddress.getLoopbackAddress();
            Socket kernel = new Socket();
            kernel.bind(new InetSocketAddress(iip, 0));
            int appPort = kernel.getLocalPort();
            TunStandIn.write(tcp(iip, appPort, server, echo.getLocalPort(), 0x02, new byte[0]));
            assertEquals(0x02, nextTo(3128)[33]);
            kernel.connect(new InetSocketAddress(iip, 3128), 5000);
            TunStandIn.write(tcp(iip, appPort, server, echo.getLocalPort(), 0x18, "ping".getBytes()));
            byte[] toListener = nextTo(3128);
            kernel.getOutputStream().write(toListener, 40, toListener.length - 40);
            byte[] echoed = new byte[4];
            kernel.setSoTimeout(10000);
            new java.io.DataInputStream(kernel.getInputStream()).readFully(echoed);
            TunStandIn.write(tcp(iip, 3128, server, appPort, 0x18, echoed));
            byte[] toApp = nextFrom(echo.getLocalPort());
            assertArrayEquals("ping".getBytes(), Arrays.copyOfRange(toApp, 40, toApp.length));
            // A connection to the listener from a port no app's flow announced is closed, not left open.
            try (Socket stray = new Socket()) {
                stray.bind(new InetSocketAddress(iip, 0));
                stray.connect(new InetSocketAddress(iip, 3128), 5000);
                stray.setSoTimeout(5000);
                assertEquals(-1, stray.getInputStream().read());
            }
            kernel.close();

            // The gateway ends the session: the next flow is refused and the user is told the session timed out.
            String cookie = service.getStringExtra("COOKIE").substring("NSC_AAAC=".length());
            gateway.settings.remove("session." + cookie);
            TunStandIn.write(tcp(iip, appPort + 1, server, echo.getLocalPort(), 0x02, new byte[0]));
            dialog(R.string.sessionTimedOutMessage);
        } finally {
            gateway.close();
        }
    }

    private static InetAddress ownAddress() throws Exception {
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress a : Collections.list(nif.getInetAddresses())) {
                if (a instanceof Inet4Address && !a.isLoopbackAddress() && nif.isUp()) {
                    return a;
                }
            }
        }
        return null;
    }

    public static byte[] nextFrom(int port) throws Exception {
        for (byte[] p = TunStandIn.next(10000); p != null; p = TunStandIn.next(10000)) {
            if ((ByteBuffer.wrap(p).getShort(20) & 0xFFFF) == port) {
                return p;
            }
        }
        throw new AssertionError("nothing from port " + port);
    }

    private static byte[] nextTo(int port) throws Exception {
        for (byte[] p = TunStandIn.next(10000); p != null; p = TunStandIn.next(10000)) {
            if ((ByteBuffer.wrap(p).getShort(22) & 0xFFFF) == port) {
                return p;
            }
        }
        throw new AssertionError("nothing to port " + port);
    }

    private static ByteBuffer ip(InetAddress src, InetAddress dst, int protocol, int length) {
        ByteBuffer b = ByteBuffer.allocate(length);
        b.put((byte) 0x45).put((byte) 0).putShort((short) length).putInt(0).put((byte) 64).put((byte) protocol)
                .putShort((short) 0).put(src.getAddress()).put(dst.getAddress());
        return b;
    }

    public static byte[] udp(InetAddress src, int sport, InetAddress dst, int dport, byte[] data) {
        return ip(src, dst, 17, 28 + data.length).putShort((short) sport).putShort((short) dport)
                .putShort((short) (8 + data.length)).putShort((short) 0).put(data).array();
    }

    private static byte[] tcp(InetAddress src, int sport, InetAddress dst, int dport, int flags, byte[] data) {
        return ip(src, dst, 6, 40 + data.length).putShort((short) sport).putShort((short) dport).putInt(1000)
                .putInt(flags == 0x02 ? 0 : 1).put((byte) 0x50).put((byte) flags).putShort((short) 65535)
                .putInt(0).put(data).array();
    }

    private static void daemon(java.util.concurrent.Callable<Void> job) {
        Thread t = new Thread(() -> {
            try {
                job.call();
            } catch (Exception ignored) {
                // The test ends the server.
            }
        });
        t.setDaemon(true);
        t.start();
    }
}
