// Stand-in for the VPN gateway's classic sign-in pages (form logon, set-client, session transfer, logout).
package standin.gateway;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The classic endpoints on a {@link GatewayServer}. Settings read: {@code users} ("name:password[:password2]",
 * comma-separated), {@code pwcount} ("0" one password, "2" two, "-1" none: the device check alone), {@code deviceCheck} ("true" asks for the device
 * id), {@code devices} (accepted device ids, comma-separated) and {@code registrationUrl} (sent with a refused
 * device), {@code certOnly} ("true": the start page signs in the client certificate's common name). A right logon hands out a random NSC_AAAC session cookie; a user who already holds a session is offered
 * the transfer, which ends the old one; logout ends the session.
 */
public final class SignInRoutes {
    private static final String INDEX = "/vpn/index.html";

    private final GatewayServer server;
    private final SecureRandom random = new SecureRandom();
    /** Session cookie to user name, for every session that is signed in and set up. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Session cookie to user name, for logons that have not passed set-client yet. */
    private final Map<String, String> pending = new ConcurrentHashMap<>();
    /** Transfer code to the pending session that may take over the user's older one. */
    private final Map<String, String> transfers = new ConcurrentHashMap<>();

    public SignInRoutes(GatewayServer server) {
        this.server = server;
        server.route("/cgi/login", this::login).route("/", this::login)
                .route(INDEX, this::index)
                .route("/vpn/resources/*", this::labels)
                .route("/logon/themes/Default/resources/*", this::labels)
                .route("/cgi/setclient", this::setClient)
                .route("/cgi/tlogin", this::transfer)
                .route("/cgi/logout", this::logout);
    }

    /** The user a live session cookie belongs to, or null once it is logged out or unknown. */
    public String user(String sessionCookie) {
        return sessionCookie == null ? null : sessions.get(sessionCookie);
    }

    /** A live session, recorded also where the tunnel side checks it (setting "session.<cookie>"). */
    private void start(String cookie, String user) {
        sessions.put(cookie, user);
        server.settings.setProperty("session." + cookie, user);
    }

    private void end(String cookie) {
        sessions.remove(cookie);
        server.settings.remove("session." + cookie);
    }

    private String setting(String name, String fallback) {
        return server.settings.getProperty(name, fallback);
    }

    private static Map<String, String> headers(String... pairs) {
        Map<String, String> out = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            out.merge(pairs[i], pairs[i + 1], (a, b) -> a + "\n" + b);
        }
        return out;
    }

    private void index(GatewayServer.Request request, GatewayServer.Exchange exchange) throws IOException {
        if (Boolean.parseBoolean(setting("certOnly", "false")) && request.clientSubject != null) {
            // A certificate-only gateway signs in the certificate's common name with no logon form.
            String cookie = new BigInteger(160, random).toString(16);
            pending.put(cookie, request.clientSubject.replaceFirst("^CN=([^,]*).*", "$1"));
            exchange.respond(302, headers("Location", "/vpns/services.html",
                    "Set-Cookie", "NSC_AAAC=" + cookie + "; Path=/; Secure; HttpOnly"), "");
            return;
        }
        exchange.respond(200, headers("Set-Cookie", "pwcount=" + setting("pwcount", "0") + "; Path=/",
                "NSG_DeviceID", setting("deviceCheck", "false"), "Content-Type", "text/html"),
                "<html><body><form action=\"/cgi/login\" method=\"post\"></form></body></html>");
    }

    private void labels(GatewayServer.Request request, GatewayServer.Exchange exchange) throws IOException {
        exchange.respond(200, headers("Content-Type", "text/xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<Resources><Partition id=\"logon\"><String id=\"User_name\">User name</String>"
                + "<String id=\"Password\">Password</String><String id=\"Password2\">Password 2</String>"
                + "<String id=\"errorMessageLabel4017\">The device check failed.</String>"
                + "<String id=\"errorMessageLabel4018\">The device is not compliant.</String>"
                + "<String id=\"errorMessageLabel4019\">The device is not registered.</String></Partition></Resources>");
    }

    /**
     * GET: the gateway type probe (an on-premises gateway sends the browser to its logon page). POST: the logon. A cloud
     * gateway (setting {@code cloudChallenge}, see StoreServer) answers both with that challenge, except a POST carrying a live
     * service token the store issued ({@code serviceToken.<token>}), which signs in with no password.
     */
    private void login(GatewayServer.Request request, GatewayServer.Exchange exchange) throws IOException {
        String cloud = setting("cloudChallenge", null), token = String.valueOf(request.header("Authorization")).replace("NorthwindAuth ", "");
        if (cloud != null && (!"POST".equals(request.method) || Long.parseLong(setting("serviceToken." + token, "0")) < System.currentTimeMillis())) {
            exchange.respond(401, headers("WWW-Authenticate", cloud), "");
            return;
        }
        if (!"POST".equals(request.method)) {
            exchange.respond(302, headers("Location", INDEX), "");
            return;
        }
        String user = cloud != null ? token : request.param("login");
        if (cloud == null && !passwordsMatch(user, request)) {
            exchange.respond(302, headers("Location", INDEX, "Set-Cookie", "NSC_VPNERR=4001; Path=/"), "");
            return;
        }
        if (Boolean.parseBoolean(setting("deviceCheck", "false"))) {
            String device = request.param("deviceidvalue");
            if (device == null || device.isEmpty() || !(',' + setting("devices", "") + ',').contains(',' + device + ',')) {
                exchange.respond(302, headers("Location", INDEX, "Set-Cookie", "NSC_VPNERR=4019; Path=/",
                        "RegistrationURL", setting("registrationUrl", server.url() + "/enroll")), "");
                return;
            }
        }
        String cookie = new BigInteger(160, random).toString(16);
        pending.put(cookie, user);
        exchange.respond(302, headers("Location", "/cgi/setclient?wica",
                "Set-Cookie", "NSC_AAAC=" + cookie + "; Path=/; Secure; HttpOnly"), "");
    }

    private boolean passwordsMatch(String user, GatewayServer.Request request) {
        boolean two = "2".equals(setting("pwcount", "0"));
        if ("-1".equals(setting("pwcount", "0"))) {
            return true;
        }
        for (String entry : setting("users", "").split(",")) {
            String[] fields = entry.trim().split(":", -1);
            if (fields.length >= 2 && fields[0].equals(user) && fields[1].equals(request.param("passwd"))
                    && (!two || (fields.length > 2 && fields[2].equals(request.param("passwd1"))))) {
                return true;
            }
        }
        return false;
    }

    /** Ends the logon: a user without another session is signed in, one with a session is offered the transfer. */
    private void setClient(GatewayServer.Request request, GatewayServer.Exchange exchange) throws IOException {
        String cookie = request.cookie("NSC_AAAC");
        String user = cookie == null ? null : pending.get(cookie);
        if (user == null) {
            exchange.respond(cookie != null && sessions.containsKey(cookie) ? 200 : 302, headers("Location", INDEX), "");
            return;
        }
        if (sessions.containsValue(user)) {
            String code = String.format("%08X", random.nextInt());
            transfers.put(code, cookie);
            exchange.respond(200, headers("Content-Type", "text/html"), "<html><body><form action=\"/cgi/tlogin\">\n"
                    + "<input type=\"hidden\" name=\"adr\"value=\"" + code + "\">\n</form></body></html>");
            return;
        }
        pending.remove(cookie);
        start(cookie, user);
        exchange.respond(200, headers("Content-Type", "text/html"), "<html><body>signed in</body></html>");
    }

    /** Moves the user's session to this client: the older session ends. */
    private void transfer(GatewayServer.Request request, GatewayServer.Exchange exchange) throws IOException {
        String cookie = request.cookie("NSC_AAAC");
        String code = request.param("adr");
        if (cookie == null || code == null || !cookie.equals(transfers.remove(code)) || !pending.containsKey(cookie)) {
            exchange.respond(302, headers("Location", INDEX), "");
            return;
        }
        String user = pending.remove(cookie);
        sessions.forEach((old, owner) -> { if (owner.equals(user)) end(old); });
        start(cookie, user);
        exchange.respond(302, headers("Location", "/vpns/services.html"), "");
    }

    private void logout(GatewayServer.Request request, GatewayServer.Exchange exchange) throws IOException {
        String cookie = request.cookie("NSC_AAAC");
        if (cookie != null) {
            end(cookie);
            pending.remove(cookie);
        }
        exchange.respond(302, headers("Location", INDEX,
                "Set-Cookie", "NSC_AAAC=xyz; Path=/; Expires=Thu, 01 Jan 1970 00:00:00 GMT"), "");
    }
}
