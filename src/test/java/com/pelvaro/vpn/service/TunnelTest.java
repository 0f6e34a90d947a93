package com.pelvaro.vpn.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assume.assumeNotNull;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;

import com.pelvaro.citrixvpn.ConnectionBundleBuilder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import standin.gateway.GatewayServer;
import standin.gateway.TunnelRoutes;
import standin.tun.TunStandIn;

/**
 * Starts the VPN service against the gateway stand-in and drives the TUN stand-in: a DNS query comes back
 * answered, the bytes of a TCP flow reach a local echo server through /cs and come back, a UDP datagram likewise
 * over the MUX, and a stop ends with 5002. The test plays
 * the kernel for the proxy listener on the tunnel address (this machine's own address, so it can be bound).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TunnelTest {
    @Test
    public void tunnelCarriesDnsTcpAndUdpThenStops() throws Exception {
        InetAddress iip = ownAddress();
        assumeNotNull(iip);
        Properties settings = new Properties();
        settings.setProperty("session.c0ffee", "user");
        settings.setProperty("tunnel.iip", iip.getHostAddress());
        settings.setProperty("dns.intranet.example", "127.0.0.7");
        try (GatewayServer gateway = TunnelRoutes.register(new GatewayServer(settings));
                ServerSocket echo = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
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
            BlockingQueue<Message> messages = new LinkedBlockingQueue<>();
            HandlerThread thread = new HandlerThread("receiver");
            thread.start();
            Messenger receiver = new Messenger(new Handler(thread.getLooper(), m -> messages.add(Message.obtain(m))));

            KeyStore accepted = KeyStore.getInstance("PKCS12");
            accepted.load(null, null);
            accepted.setCertificateEntry("gateway", gateway.certificate());
            ByteArrayOutputStream store = new ByteArrayOutputStream();
            accepted.store(store, "pw".toCharArray());
            Intent start = new Intent(RuntimeEnvironment.getApplication(), CitrixVpnServiceWrapper.class)
                    .putExtras(new ConnectionBundleBuilder().setGatewayUrl(new URL(gateway.url()))
                            .setGatewayHost("127.0.0.1").setCookie("NSC_AAAC=c0ffee").setUserAgent("test")
                            .setNotification(new Notification()).build())
                    .putExtra("MESSENGER", receiver)
                    .putStringArrayListExtra("ALLOWED_APP_LIST", new ArrayList<>(Collections.singletonList("*")))
                    .putExtra("USER_ACCEPTED_CERTS_KEY_STORE", store.toByteArray())
                    .putExtra("USER_ACCEPTED_CERTS_KEY_STORE_PASSWORD", "pw".toCharArray());
            Robolectric.buildService(CitrixVpnServiceWrapper.class, start).create().startCommand(0, 1);
            Message up = messages.poll(20, TimeUnit.SECONDS);
            assertNotNull(up);
            assertEquals(5001, up.what);

            // DNS: a query to the tunnel's DNS server comes back with the gateway's answer.
            InetAddress dns = InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(up.arg1).array());
            org.xbill.DNS.Message query = org.xbill.DNS.Message.newQuery(
                    Record.newRecord(Name.fromString("intranet.example."), Type.A, DClass.IN));
            TunStandIn.write(udp(iip, 5353, dns, 53, query.toWire()));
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
            kernel.close();

            // UDP: a datagram to a local echo goes over the MUX stream and its answer comes back.
            try (java.net.DatagramSocket udpEcho = new java.net.DatagramSocket(0, server)) {
                daemon(() -> {
                    java.net.DatagramPacket d = new java.net.DatagramPacket(new byte[1500], 1500);
                    udpEcho.receive(d);
                    udpEcho.send(d);
                    return null;
                });
                TunStandIn.write(udp(iip, 6000, server, udpEcho.getLocalPort(), "pong".getBytes()));
                byte[] udpReply = nextFrom(udpEcho.getLocalPort());
                assertArrayEquals("pong".getBytes(), Arrays.copyOfRange(udpReply, 28, udpReply.length));
            }

            // Stop: the service tears the tunnel down and says so.
            up.replyTo.send(Message.obtain(null, 6001));
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Message down = messages.poll(10, TimeUnit.SECONDS);
            assertNotNull(down);
            assertEquals(5002, down.what);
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
