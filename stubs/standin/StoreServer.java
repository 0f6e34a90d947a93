// Stand-in for the store's token service: issues primary tokens, trades them for gateway service tokens (request-token XML), takes logoff.
package standin;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.gateway.GatewayServer;

/**
 * HTTPS on 127.0.0.1 (the gateway stand-in's server with these routes). It shares its settings with the cloud gateway it
 * serves: {@code cloudChallenge} is the WWW-Authenticate value the gateway answers with, {@code serviceToken.<token>} the
 * expiry (ms) of each service token issued here, which the gateway accepts at sign-in. {@code POST /auth/requesttoken}
 * takes {@code <requesttoken>} (either namespace the app writes) with {@code Authorization: CitrixAuth|VendorAuth <primary>}:
 * 200 {@code <requesttokenresponse>} for a live primary token, 401 for an unknown or expired one, 401 with the store's own
 * challenge (realm Store, service root the store's URL) when no token is sent; 503 while the setting {@code tokenServiceDown} is set.
 * {@code POST /auth/destroytoken} ends the token it names.
 */
public final class StoreServer implements Closeable {
    private static final Pattern REQUEST = Pattern.compile("<requesttoken xmlns=\"http://(pelvaro\\.com|vendor\\.example)"
            + "/delivery-services/1-0/auth/requesttoken\">.*<for-service>([^<]*)</for-service>", Pattern.DOTALL);
    private static final Pattern DESTROY = Pattern.compile("<destroytoken xmlns=\"[^\"]*/auth/destroytoken\">\\s*<token>([^<]*)</token>");

    public final GatewayServer https;
    /** Primary token → expiry (ms). */
    private final Map<String, Long> primary = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public StoreServer(Properties settings) throws Exception {
        https = new GatewayServer(settings);
        https.route("/auth/requesttoken", this::requestToken).route("/auth/destroytoken", this::destroyToken);
    }

    public String url() {
        return https.url();
    }

    /** Makes the gateway at gatewayUrl (sharing these settings) a cloud gateway of this store. */
    public void serve(String gatewayUrl) {
        https.settings.setProperty("cloudChallenge", challenge("VPN", gatewayUrl));
    }

    /** A realm of this store, as its challenges name it: four dotted parts, the third the auth domain ({@code example}). */
    public static String realm(String name) {
        return "store.tokens.example." + name;
    }

    /** The CitrixAuth challenge for a realm whose tokens this store's token service issues. */
    public String challenge(String name, String serviceRoot) {
        return "CitrixAuth realm=\"" + realm(name) + "\", reqtokentemplate=\"\", reason=\"notoken\", locations=\""
                + url() + "/auth/requesttoken\", serviceroot-hint=\"" + serviceRoot + "\"";
    }

    /** Signs the store app in: a primary token living lifetimeMs, as the store app keeps it (its stored setting). */
    public String signIn(long lifetimeMs) {
        String token = newToken();
        primary.put(token, System.currentTimeMillis() + lifetimeMs);
        return "{\"m_value\":{\"m_value\":\"" + token + "\"},\"m_primary\":true,\"m_protScope\":{\"m_serviceRealm\":\"Store\"},"
                + "\"m_storeId\":\"store\",\"m_tokenServiceUrl\":{\"m_url\":\"" + url() + "/auth/requesttoken\"}}";
    }

    /** Ends every primary token (the store's sign-out, or its session ending); the copies apps hold are no longer taken. */
    public void signOut() {
        primary.clear();
    }

    private String newToken() {
        return new BigInteger(160, random).toString(16);
    }

    private boolean live(String authorization) {
        String[] parts = authorization == null ? new String[0] : authorization.split(" ", 2);
        Long expiry = parts.length == 2 && (parts[0].equals("CitrixAuth") || parts[0].equals("VendorAuth")) ? primary.get(parts[1]) : null;
        return expiry != null && expiry > System.currentTimeMillis();
    }

    private void requestToken(GatewayServer.Request request, GatewayServer.Exchange exchange) throws IOException {
        String type = String.valueOf(request.header("Content-Type"));
        Matcher body = REQUEST.matcher(new String(request.body, StandardCharsets.UTF_8));
        if (!"POST".equals(request.method) || !type.matches("application/vnd\\.(citrix|vendor)\\.requesttoken\\+xml.*") || !body.find()) {
            exchange.respond(400, null, "bad request");
            return;
        }
        if (https.settings.getProperty("tokenServiceDown") != null) {
            exchange.respond(503, null, "token service unavailable");
            return;
        }
        if (request.header("Authorization") == null) {
            // No token: the token service's own challenge, for a primary token of the store.
            exchange.respond(401, Map.of("WWW-Authenticate", challenge("Store", url() + "/")), "token required");
            return;
        }
        if (!live(request.header("Authorization"))) {
            exchange.respond(401, null, "primary token expired");
            return;
        }
        String token = newToken();
        long now = System.currentTimeMillis();
        long expiry = now + 24 * 3600 * 1000L;
        https.settings.setProperty("serviceToken." + token, String.valueOf(expiry));
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        exchange.respond(200, Map.of("Content-Type", "application/vnd.citrix.requesttokenresponse+xml"),
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><requesttokenresponse xmlns=\"http://" + body.group(1)
                        + "/delivery-services/1-0/auth/requesttokenresponse\"><for-service>" + body.group(2) + "</for-service><issued>"
                        + iso.format(new Date(now)) + "</issued><expiry>" + iso.format(new Date(expiry)) + "</expiry>"
                        + "<lifetime>1.00:00:00</lifetime><token>" + token + "</token></requesttokenresponse>");
    }

    private void destroyToken(GatewayServer.Request request, GatewayServer.Exchange exchange) throws IOException {
        Matcher body = DESTROY.matcher(new String(request.body, StandardCharsets.UTF_8));
        if (!body.find()) {
            exchange.respond(400, null, "bad request");
            return;
        }
        primary.remove(body.group(1));
        https.settings.remove("serviceToken." + body.group(1));
        exchange.respond(200, null, "");
    }

    @Override
    public void close() throws IOException {
        https.close();
    }
}
