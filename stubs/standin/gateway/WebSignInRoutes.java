// Stand-in for the VPN gateway's web sign-in (AuthV3): detection, requirements, sign-in page, token and set-client posts, transfer, cancel, log off.
package standin.gateway;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Users come from the setting {@code users} ({@code name:password,...}). The sign-in page posts the user
 * and password and, when they match, redirects to the app's {@code redirect_uri} with a one-time token.
 * The token post opens a session (cookie NSC_AAAC); set-client answers with the gateway session, or
 * with a transfer prompt when the same user already holds an active session elsewhere.
 */
public final class WebSignInRoutes {
    static final String START = "/nf/auth/start";
    static final String PAGE = "/logon/webview.html";
    static final String TOKEN = "/nf/auth/doWebview.do";
    static final String SET_CLIENT = "/nf/auth/doSetClient.do";
    static final String TRANSFER = "/nf/auth/doTransfer.do";
    static final String CANCEL = "/nf/auth/cancel.do";
    static final String LOGOFF = "/nf/auth/logoff.do";
    static final String AUTH_XML = "application/vnd.citrix.authenticateresponse-1+xml";
    static final String SESSION_XML = "application/vnd.citrix.gatewaysession-1+xml";

    private final GatewayServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Session cookie to user, for every session the gateway holds. */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Session cookie to user, for sessions signed in but not yet through set-client. */
    private final Map<String, String> pending = new ConcurrentHashMap<>();
    /** The number of log-offs and cancels served, for a caller that checks them. */
    public volatile int logoffs;
    public volatile int cancels;

    public static WebSignInRoutes register(GatewayServer server) {
        WebSignInRoutes routes = new WebSignInRoutes(server);
        server.route("/cgi/authenticate", routes::detect)
                .route(START, routes::requirements)
                .route(PAGE, routes::page)
                .route(TOKEN, routes::token)
                .route(SET_CLIENT, routes::setClient)
                .route(TRANSFER, routes::transfer)
                .route(CANCEL, routes::cancel)
                .route(LOGOFF, routes::logoff);
        return routes;
    }

    private WebSignInRoutes(GatewayServer server) {
        this.server = server;
    }

    private void detect(GatewayServer.Request request, GatewayServer.Exchange exchange) throws IOException {
        exchange.respond(200, Map.of("X-Citrix-Forms-Start", START), "");
    }

    private void requirements(GatewayServer.Request request, GatewayServer.Exchange exchange) throws IOException {
        exchange.respond(200, Map.of("Content-Type", AUTH_XML), "<AuthenticateResponse><AuthenticationRequirements>"
                + "<PostBack>" + TOKEN + "</PostBack><CancelPostBack>" + CANCEL + "</CancelPostBack>"
                + "<Requirements><Requirement><Credential><ID>nf-webview-token</ID><Type>webview</Type>"
                + "<StartUrl>" + server.url() + PAGE + "</StartUrl></Credential></Requirement></Requirements>"
                + "</AuthenticationRequirements></AuthenticateResponse>");
    }

    private void page(GatewayServer.Request request, GatewayServer.Exchange exchange) throws IOException {
        String redirect = request.param("redirect_uri");
        String user = request.param("login");
        String error = "";
        if ("POST".equals(request.method) && redirect != null && user != null) {
            if (String.valueOf(request.param("passwd")).equals(users().get(user))) {
                String token = newSecret();
                tokens.put(token, user);
                exchange.respond(302, Map.of("Location", redirect + "?nf_result=" + token), "");
                return;
            }
            error = "<p id=\"error\">Incorrect user name or password</p>";
        }
        exchange.respond(200, Map.of("Content-Type", "text/html"), "<html><body>" + error
                + "<form method=\"post\" action=\"" + PAGE + "\">"
                + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + (redirect == null ? "" : redirect) + "\">"
                + "<input name=\"login\"><input type=\"password\" name=\"passwd\"><input type=\"submit\" value=\"Log On\">"
                + "</form></body></html>");
    }

    private void token(GatewayServer.Request request, GatewayServer.Exchange exchange) throws IOException {
        String user = tokens.remove(String.valueOf(request.param("nf-webview-token")));
        if (user == null) {
            exchange.respond(403, null, "");
            return;
        }
        String session = newSecret();
        pending.put(session, user);
        exchange.respond(200, Map.of("Content-Type", AUTH_XML, "Set-Cookie", "NSC_AAAC=" + session + "; Path=/; Secure; HttpOnly"),
                "<AuthenticateResponse><AuthenticationRequirements><PostBack>" + SET_CLIENT + "</PostBack>"
                        + "<CancelPostBack>" + CANCEL + "</CancelPostBack><Requirements><Requirement>"
                        + "<Credential><ID>nsg-setclient</ID><Value>andr</Value></Credential>"
                        + "</Requirement></Requirements></AuthenticationRequirements></AuthenticateResponse>");
    }

    private void setClient(GatewayServer.Request request, GatewayServer.Exchange exchange) throws IOException {
        String session = String.valueOf(request.cookie("NSC_AAAC"));
        String user = pending.get(session);
        if (user == null || !"andr".equals(request.param("nsg-setclient"))) {
            exchange.respond(403, null, "");
            return;
        }
        if (sessions.containsValue(user)) {
            exchange.respond(200, Map.of("Content-Type", AUTH_XML), "<AuthenticateResponse><StateContext>" + session
                    + "</StateContext><AuthenticationRequirements><PostBack>" + TRANSFER + "</PostBack>"
                    + "<CancelPostBack>" + CANCEL + "</CancelPostBack><Requirements>"
                    + "<Requirement><Credential><ID>adr</ID><ext:Value>" + user + "</ext:Value></Credential>"
                    + "<Label><Text>Transfer your active session to this device?</Text><Type>plain</Type></Label></Requirement>"
                    + "<Requirement><Credential><ID>cmt</ID></Credential><Input><Button>Transfer</Button></Input></Requirement>"
                    + "</Requirements></AuthenticationRequirements></AuthenticateResponse>");
            return;
        }
        open(session);
        exchange.respond(200, Map.of("Content-Type", SESSION_XML), sessionXml());
    }

    private void transfer(GatewayServer.Request request, GatewayServer.Exchange exchange) throws IOException {
        String session = String.valueOf(request.param("StateContext"));
        String user = pending.get(session);
        if (user == null || !user.equals(request.param("adr")) || request.param("cmt") == null) {
            exchange.respond(403, null, "");
            return;
        }
        // Ends the user's older sessions, at the tunnel side too.
        for (Map.Entry<String, String> live : sessions.entrySet()) {
            if (user.equals(live.getValue())) {
                sessions.remove(live.getKey());
                server.settings.remove("session." + live.getKey());
            }
        }
        open(session);
        exchange.respond(200, Map.of("Content-Type", SESSION_XML), sessionXml());
    }

    private void cancel(GatewayServer.Request request, GatewayServer.Exchange exchange) throws IOException {
        cancels++;
        pending.remove(String.valueOf(request.cookie("NSC_AAAC")));
        exchange.respond(200, null, "");
    }

    private void logoff(GatewayServer.Request request, GatewayServer.Exchange exchange) throws IOException {
        logoffs++;
        String session = String.valueOf(request.cookie("NSC_AAAC"));
        sessions.remove(session);
        server.settings.remove("session." + session);
        exchange.respond(302, Map.of("Location", "/", "Set-Cookie", "NSC_AAAC=xyz; Path=/; Max-Age=0"), "");
    }

    private void open(String session) {
        sessions.put(session, pending.remove(session));
        // The tunnel side takes the session's cookie.
        server.settings.setProperty("session." + session, sessions.get(session));
    }

    private String sessionXml() {
        return "<GatewaySession><LogOff>" + LOGOFF + "</LogOff><FullVpn>true</FullVpn></GatewaySession>";
    }

    private Map<String, String> users() {
        Map<String, String> users = new ConcurrentHashMap<>();
        for (String pair : server.settings.getProperty("users", "").split(",")) {
            String[] np = pair.trim().split(":", 2);
            if (np.length == 2) {
                users.put(np[0], np[1]);
            }
        }
        return users;
    }

    private String newSecret() {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            hex.append(String.format("%02x", random.nextInt(256)));
        }
        return hex.toString();
    }
}
