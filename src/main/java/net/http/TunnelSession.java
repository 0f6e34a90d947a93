/*
 * Keeps one lazily connected socket to the gateway, protected from the VPN, and upgrades it to TLS
 * with host-name checking when the scheme is https. openRequest or sendRequest connects on first
 * use. sendRequest writes a hand-built HTTP/1.1 head, parses the status line and headers into
 * responseHeaders, and streams a Content-Length body to the request's sink. After that, read and
 * write move raw bytes over the same buffered streams, and Info exposes the requested tunnel type
 * and the gateway's cookie and token headers.
 */
package net.http;

import com.pelvaro.vpn.service.CitrixVpnService;
import com.pelvaro.worx.sdk.CtxLog;

import org.apache.http.HttpHost;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import tls.TlsContextConfigurer;

/**
 * One HTTP/1.1 connection to the gateway, protected from the tunnel. After a request has been
 * answered, read and write carry raw bytes on the same connection.
 */
public class TunnelSession {
    private final String hostName;
    private final HttpHost host;
    private final Info info = new Info();
    /**
     * Case-insensitive, so a lookup such as Content-Length matches however the gateway capitalizes
     * it. The map is cleared on each sendRequest, so it holds only the latest response's headers.
     */
    private final Map<String, String> responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Null until connect succeeds and acts as the connected flag. If the handshake throws, it
     * stays null and a later call tries again.
     */
    private Socket socket;
    private InputStream in;
    private OutputStream out;

    TunnelSession(String hostName, HttpHost host) {
        this.hostName = hostName;
        this.host = host;
    }

    private synchronized void connect() throws IOException {
        if (socket != null) {
            return;
        }
        Socket plain = new Socket();
        // Protecting the socket keeps the gateway connection off the VPN interface, so it is not
        // routed into the tunnel it carries. With no running service the socket stays unprotected.
        CitrixVpnService service = CitrixVpnService.getInstance();
        if (service != null) {
            service.protect(plain);
        }
        plain.connect(new InetSocketAddress(host.getHostName(), host.getPort()), 10000);
        Socket connected = plain;
        if ("https".equalsIgnoreCase(host.getSchemeName())) {
            // Wraps the already connected plain socket; autoClose true means closing the TLS
            // socket also closes the plain one. hostName, not the connected address, is given for
            // SNI and verification.
            SSLSocket tls = (SSLSocket) TlsContextConfigurer.getContext().getSocketFactory()
                    .createSocket(plain, hostName, host.getPort(), true);
            SSLParameters parameters = tls.getSSLParameters();
            // HTTPS endpoint identification makes the handshake reject a certificate that does not
            // match hostName.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            tls.setSSLParameters(parameters);
            tls.startHandshake();
            connected = tls;
        }
        in = new BufferedInputStream(connected.getInputStream());
        out = connected.getOutputStream();
        socket = connected;
    }

    public boolean openRequest(HttpRequest request) {
        try {
            connect();
            // Only records the TunnelType header for Info; nothing is sent on the wire here.
            info.tunnelType = request.header("TunnelType");
            return true;
        } catch (IOException e) {
            CtxLog.Warning("TunnelSession", "Could not connect to " + host + ": " + e.getMessage());
            return false;
        }
    }

    public void setTimeout(int millis) {
        try {
            if (socket != null) {
                socket.setSoTimeout(millis);
            }
        } catch (SocketException e) {
            CtxLog.Warning("TunnelSession", "Could not set timeout: " + e.getMessage());
        }
    }

    /**
     * Sends the request and reads the status line, the headers and a Content-Length body, which
     * goes to the request's sink. Returns the status code.
     */
    public int sendRequest(HttpRequest request) throws IOException {
        connect();
        // Example: method GET, path /cs and query a=1 give "GET /cs?a=1 HTTP/1.1", then one "Key:
        // value" line per header and an empty line.
        StringBuilder head = new StringBuilder(request.method).append(' ').append(request.path);
        if (request.query != null) {
            head.append('?').append(request.query);
        }
        head.append(" HTTP/1.1\r\n");
        if (request.headers != null) {
            for (Object entry : request.headers.entrySet()) {
                Map.Entry header = (Map.Entry) entry;
                head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
        }
        head.append("\r\n");
        // ISO-8859-1 encodes each char as one byte.
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.flush();

        String status = readLine();
        if (status == null) {
            throw new IOException("Gateway closed the connection");
        }
        // For "HTTP/1.1 200 OK", parts[1] is "200"; the reason phrase is ignored.
        String[] parts = status.split(" ");
        int code = Integer.parseInt(parts[1]);
        responseHeaders.clear();
        // Headers end at the first empty line or at end of stream. A line without a colon, or
        // starting with one, is skipped, and a repeated header keeps its last value.
        for (String line = readLine(); line != null && !line.isEmpty(); line = readLine()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                responseHeaders.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        String length = responseHeaders.get("Content-Length");
        // Without Content-Length no body is read, so later bytes stay in the stream for read, and
        // the sink still receives complete.
        int remaining = length == null ? 0 : Integer.parseInt(length);
        byte[] chunk = new byte[4096];
        while (remaining > 0) {
            // Never reads past the declared length, so raw bytes that follow are left unread.
            // Example: a length of 5000 reads 4096, then 904.
            int count = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (count < 0) {
                throw new IOException("Gateway closed the connection");
            }
            if (request.sink != null) {
                request.sink.writeChunk(chunk, count);
            }
            remaining -= count;
        }
        if (request.sink != null) {
            request.sink.complete();
        }
        return code;
    }

    /**
     * Reads byte by byte up to LF and drops one trailing CR. At end of stream it returns the
     * partial line, or null if no byte was read.
     */
    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1; c = in.read()) {
            if (c == '\n') {
                String text = line.toString("ISO-8859-1");
                return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
            }
            line.write(c);
        }
        return line.size() == 0 ? null : line.toString("ISO-8859-1");
    }

    public String getResponseHeader(String name) {
        return responseHeaders.get(name);
    }

    /**
     * Uses the same buffered stream as header parsing, so bytes already buffered beyond the
     * response are not lost.
     */
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return in.read(buffer, offset, length);
    }

    /**
     * Flushed at once, so each write reaches the gateway immediately.
     */
    public void write(byte[] buffer, int offset, int length) throws IOException {
        out.write(buffer, offset, length);
        out.flush();
    }

    public void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            CtxLog.Warning("TunnelSession", "Error closing connection: " + e.getMessage());
        }
    }

    public Info getInfo() {
        return info;
    }

    /**
     * What the session carries: the tunnel type asked for in the request, and the session name and
     * token the gateway answered with.
     */
    public class Info {
        String tunnelType;

        public String getTunnelType() {
            return tunnelType;
        }

        /**
         * These getters read the session's current responseHeaders, so they return null before any
         * response and change after each sendRequest.
         */
        public String getSessionName() {
            return responseHeaders.get("Set-Cookie");
        }

        public String getSessionToken() {
            return responseHeaders.get("NSC_AAAC");
        }
    }
}
