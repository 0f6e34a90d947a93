// Stand-in for the VPN gateway: a small HTTPS server on this machine whose routes the sign-in and tunnel stand-ins add.
package standin.gateway;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.tls.HeldCertificate;

/**
 * Listens on 127.0.0.1 with a certificate made for the run (CN and SAN localhost). Each request is read
 * (request line, headers, a Content-Length body) and handed to the route registered for its path; a route
 * answers with {@link Exchange#respond} or takes the connection over as a raw pipe ({@link Exchange#takeOver}).
 * Connections are kept alive between requests. Settings (users, addresses, ...) are read by the routes.
 */
public final class GatewayServer implements Closeable {
    public interface Route {
        void handle(Request request, Exchange exchange) throws IOException;
    }

    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        public byte[] body = new byte[0];
        /** The subject of the client certificate offered on this connection, or null. */
        public String clientSubject;

        Request(String method, String target) {
            this.method = method;
            int q = target.indexOf('?');
            this.path = q < 0 ? target : target.substring(0, q);
            this.query = q < 0 ? "" : target.substring(q + 1);
        }

        public String header(String name) {
            return headers.get(name);
        }

        /** A cookie sent in the Cookie header, or null. */
        public String cookie(String name) {
            String all = header("Cookie");
            if (all == null) {
                return null;
            }
            for (String part : all.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name)) {
                    return pair[1];
                }
            }
            return null;
        }

        /** A parameter of the query or of a form body. */
        public String param(String name) {
            String value = parse(query).get(name);
            return value != null ? value : parse(new String(body, StandardCharsets.UTF_8)).get(name);
        }

        static Map<String, String> parse(String form) {
            Map<String, String> out = new LinkedHashMap<>();
            for (String pair : form.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                String[] kv = pair.split("=", 2);
                out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            return out;
        }
    }

    public static final class Exchange {
        public final Socket socket;
        public final InputStream in;
        public final OutputStream out;
        boolean responded;
        boolean takenOver;

        Exchange(Socket socket, InputStream in, OutputStream out) {
            this.socket = socket;
            this.in = in;
            this.out = out;
        }

        public void respond(int code, Map<String, String> headers, byte[] body) throws IOException {
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(code).append(' ').append(reason(code)).append("\r\n");
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    for (String value : h.getValue().split("\n")) {
                        head.append(h.getKey()).append(": ").append(value).append("\r\n");
                    }
                }
            }
            head.append("Content-Length: ").append(body.length).append("\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
            responded = true;
        }

        public void respond(int code, Map<String, String> headers, String body) throws IOException {
            respond(code, headers, body.getBytes(StandardCharsets.UTF_8));
        }

        /** The route keeps the connection (a raw pipe after its own answer); the server stops reading it. */
        public void takeOver() {
            takenOver = true;
        }

        static String reason(int code) {
            switch (code) {
                case 200: return "OK";
                case 201: return "Created";
                case 302: return "Found";
                case 401: return "Unauthorized";
                case 403: return "Forbidden";
                case 404: return "Not Found";
                default: return "Status";
            }
        }
    }

    /** The certificate every gateway of the run serves, known before one starts (a device may be made to trust it). */
    public static final HeldCertificate CERTIFICATE = new HeldCertificate.Builder().commonName("localhost")
            .addSubjectAlternativeName("localhost").addSubjectAlternativeName("127.0.0.1").build();
    public final Properties settings;
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final HeldCertificate certificate = CERTIFICATE;
    private final ServerSocket server;
    /** The subjects of the client certificates offered in handshakes. */
    public final java.util.Set<String> clientSubjects = ConcurrentHashMap.newKeySet();

    public GatewayServer(Properties settings) throws Exception {
        this.settings = settings;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("gateway", certificate.keyPair().getPrivate(), new char[0],
                new java.security.cert.Certificate[] {certificate.certificate()});
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, new char[0]);
        SSLContext tls = SSLContext.getInstance("TLS");
        // A client certificate is asked for (setting "clientCert" = "want", or "need": none ends the handshake) and taken as it comes.
        tls.init(keys.getKeyManagers(), new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) { }
            public void checkServerTrusted(X509Certificate[] chain, String type) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        server = tls.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::accept, "gateway-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The address a user types as the connection's server. */
    public String url() {
        return "https://localhost:" + port();
    }

    /** The certificate the server shows, for a trust prompt or a pin. */
    public X509Certificate certificate() {
        return certificate.certificate();
    }

    /** Routes by exact path; a path ending in '*' takes every path that starts with the rest. */
    public GatewayServer route(String path, Route route) {
        routes.put(path, route);
        return this;
    }

    Route find(String path) {
        Route exact = routes.get(path);
        if (exact != null) {
            return exact;
        }
        for (Map.Entry<String, Route> r : routes.entrySet()) {
            String key = r.getKey();
            if (key.endsWith("*") && path.startsWith(key.substring(0, key.length() - 1))) {
                return r.getValue();
            }
        }
        return null;
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                ((SSLSocket) socket).setWantClientAuth("want".equals(settings.getProperty("clientCert")));
                if ("need".equals(settings.getProperty("clientCert"))) {
                    ((SSLSocket) socket).setNeedClientAuth(true);
                }
                Thread serve = new Thread(() -> serve(socket), "gateway-conn");
                serve.setDaemon(true);
                serve.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        boolean keep = true;
        String subject = null;
        try {
            try {
                subject = ((X509Certificate) ((SSLSocket) socket).getSession().getPeerCertificates()[0])
                        .getSubjectX500Principal().getName();
                clientSubjects.add(subject);
            } catch (SSLPeerUnverifiedException none) {
                // No client certificate offered.
            }
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (keep) {
                String line = readLine(in);
                if (line == null || line.isEmpty()) {
                    break;
                }
                String[] parts = line.split(" ");
                Request request = new Request(parts[0], parts.length > 1 ? parts[1] : "/");
                request.clientSubject = subject;
                for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                    int colon = h.indexOf(':');
                    if (colon > 0) {
                        request.headers.put(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
                    }
                }
                String length = request.header("Content-Length");
                if (length != null) {
                    request.body = in.readNBytes(Integer.parseInt(length));
                }
                Exchange exchange = new Exchange(socket, in, out);
                Route route = find(request.path);
                if (route == null) {
                    exchange.respond(404, null, "not found");
                } else {
                    route.handle(request, exchange);
                }
                if (exchange.takenOver) {
                    return;
                }
                keep = exchange.responded && !"close".equalsIgnoreCase(request.header("Connection"));
            }
        } catch (IOException | RuntimeException ended) {
            // The client went away or sent something this server does not read.
        }
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1; c = in.read()) {
            if (c == '\n') {
                String text = line.toString(StandardCharsets.ISO_8859_1);
                return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
            }
            line.write(c);
        }
        return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
