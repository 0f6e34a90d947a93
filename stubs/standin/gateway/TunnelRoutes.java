// Stand-in for the VPN gateway's tunnel side: /cfg, /cs (TCP relay, UDP MUX) and /dns on the gateway stand-in.
package standin.gateway;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Collections;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Section;

/**
 * Adds the tunnel routes to a {@link GatewayServer}. A request needs a session cookie NSC_AAAC that the
 * sign-in side recorded as the setting "session.&lt;cookie&gt;"; otherwise it gets 401. Settings read:
 * tunnel.iip (the client's tunnel address, default 10.8.0.2), tunnel.splitDns (REMOTE), tunnel.splitTunnel
 * (OFF), tunnel.suffixes (comma separated) and dns.&lt;name&gt; (the address a name resolves to). TCP and UDP
 * are relayed only to addresses on this machine.
 */
public final class TunnelRoutes {
    /** The MUX channels opened so far (a reconnect opens a new one). */
    public static final java.util.concurrent.atomic.AtomicInteger muxes = new java.util.concurrent.atomic.AtomicInteger();

    private TunnelRoutes() {
    }

    public static GatewayServer register(GatewayServer server) {
        return server.route("/cfg", (request, exchange) -> {
            if (signedIn(server, request, exchange)) {
                exchange.respond(200, Collections.singletonMap("X-Citrix-NG-Capabilities", "Config-Version=1"),
                        config(server));
            }
        }).route("/dns", (request, exchange) -> {
            if (signedIn(server, request, exchange)) {
                exchange.respond(200, null, resolve(server, request.header("SERVER")));
            }
        }).route("/cs", (request, exchange) -> {
            if (!signedIn(server, request, exchange)) {
                return;
            }
            if ("TCP".equalsIgnoreCase(request.header("PRTCL"))) {
                InetAddress target = InetAddress.getByName(request.header("CSIP"));
                if (!local(target)) {
                    exchange.respond(403, null, "not relayed");
                    return;
                }
                Socket upstream = new Socket(target, Integer.parseInt(request.header("PORT")));
                exchange.respond(200, null, new byte[0]);
                exchange.takeOver();
                pipe(exchange.in, upstream.getOutputStream(), upstream);
                pipe(upstream.getInputStream(), exchange.out, exchange.socket);
            } else {
                exchange.respond(200, null, new byte[0]);
                exchange.takeOver();
                muxes.incrementAndGet();
                Thread mux = new Thread(() -> mux(server, exchange), "gateway-mux");
                mux.setDaemon(true);
                mux.start();
            }
        });
    }

    static boolean signedIn(GatewayServer server, GatewayServer.Request request, GatewayServer.Exchange exchange)
            throws IOException {
        String cookie = request.cookie("NSC_AAAC");
        if (cookie == null || server.settings.getProperty("session." + cookie) == null) {
            exchange.respond(401, null, "session ended");
            return false;
        }
        return true;
    }

    static String config(GatewayServer server) throws IOException {
        byte[] iip = InetAddress.getByName(server.settings.getProperty("tunnel.iip", "10.8.0.2")).getAddress();
        // The client reads IPv4-IIP with its bytes reversed.
        String reversed = (iip[3] & 0xFF) + "." + (iip[2] & 0xFF) + "." + (iip[1] & 0xFF) + "." + (iip[0] & 0xFF);
        StringBuilder suffixes = new StringBuilder();
        for (String suffix : server.settings.getProperty("tunnel.suffixes", "").split(",")) {
            if (!suffix.trim().isEmpty()) {
                suffixes.append(suffixes.length() == 0 ? "" : ",").append('"').append(suffix.trim()).append('"');
            }
        }
        return "{\"Version\":1,\"Tunnel\":{\"IPv4-IIP\":\"" + reversed + "\",\"IPv4-IIP-Prefix\":32,"
                + "\"Split-DNS\":\"" + server.settings.getProperty("tunnel.splitDns", "REMOTE") + "\","
                + "\"Split-Tunnel\":\"" + server.settings.getProperty("tunnel.splitTunnel", "OFF") + "\","
                + "\"DNS-Suffix-List\":[" + suffixes + "]}}";
    }

    static String resolve(GatewayServer server, String name) {
        if (name == null) {
            return "0.0.0.0";
        }
        String trimmed = name.endsWith(".") ? name.substring(0, name.length() - 1) : name;
        return server.settings.getProperty("dns." + trimmed.toLowerCase(), "0.0.0.0");
    }

    static boolean local(InetAddress address) {
        return address.isLoopbackAddress() || address.isAnyLocalAddress();
    }

    static void pipe(InputStream from, OutputStream to, Socket toClose) {
        Thread copy = new Thread(() -> {
            byte[] buffer = new byte[8192];
            try {
                for (int n = from.read(buffer); n >= 0; n = from.read(buffer)) {
                    to.write(buffer, 0, n);
                    to.flush();
                }
            } catch (IOException ended) {
                // One side went away.
            }
            try {
                toClose.close();
            } catch (IOException ignored) {
            }
        }, "gateway-relay");
        copy.setDaemon(true);
        copy.start();
    }

    /**
     * Reads MUX frames (20-byte header, big-endian; src = the remote server, dst = the client) and answers
     * each DNS query (type 0x15) and each relayed UDP datagram (0x12) with a complete UDP frame (0x12).
     */
    static void mux(GatewayServer server, GatewayServer.Exchange exchange) {
        try {
            DataInputStream in = new DataInputStream(exchange.in);
            byte[] header = new byte[20];
            while (true) {
                in.readFully(header);
                ByteBuffer h = ByteBuffer.wrap(header);
                byte[] payload = new byte[h.getShort(2) & 0xFFFF];
                in.readFully(payload);
                int type = header[1] & 0xFF;
                byte[] remote = {header[4], header[5], header[6], header[7]};
                int remotePort = h.getShort(12) & 0xFFFF;
                byte[] answer = null;
                if (type == 0x15 || (type == 0x12 && remotePort == 53)) {
                    answer = answerDns(server, payload);
                } else if (type == 0x12 && local(InetAddress.getByAddress(remote))) {
                    try (DatagramSocket socket = new DatagramSocket()) {
                        socket.setSoTimeout(2000);
                        socket.send(new DatagramPacket(payload, payload.length,
                                new InetSocketAddress(InetAddress.getByAddress(remote), remotePort)));
                        DatagramPacket reply = new DatagramPacket(new byte[65535], 65535);
                        socket.receive(reply);
                        answer = java.util.Arrays.copyOf(reply.getData(), reply.getLength());
                    } catch (IOException noReply) {
                        answer = null;
                    }
                }
                if (answer != null) {
                    ByteBuffer frame = ByteBuffer.allocate(20 + answer.length);
                    frame.put((byte) 1).put((byte) 0x12).putShort((short) answer.length);
                    frame.put(header, 4, 4).put(header, 8, 4).put(header, 12, 2).put(header, 14, 2);
                    frame.putShort(h.getShort(16)).putShort((short) 0).put(answer);
                    synchronized (exchange.out) {
                        exchange.out.write(frame.array());
                        exchange.out.flush();
                    }
                }
            }
        } catch (IOException ended) {
            try {
                exchange.socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    static byte[] answerDns(GatewayServer server, byte[] query) throws IOException {
        Message request = new Message(query);
        Message response = new Message(request.getHeader().getID());
        response.getHeader().setFlag(Flags.QR);
        response.getHeader().setFlag(Flags.RA);
        response.addRecord(request.getQuestion(), Section.QUESTION);
        Name name = request.getQuestion().getName();
        String address = resolve(server, name.toString(true));
        if ("0.0.0.0".equals(address)) {
            response.getHeader().setRcode(Rcode.NXDOMAIN);
        } else {
            response.addRecord(new ARecord(name, DClass.IN, 60, InetAddress.getByName(address)), Section.ANSWER);
        }
        return response.toWire();
    }
}
