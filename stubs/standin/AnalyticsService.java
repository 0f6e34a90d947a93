// Stand-in for the analytics service and its event hub: hands out endpoint information with a token, takes event batches.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * GET /eventhub-info answers {telemetryEndpoint, authorizationToken, expirationTimestamp} with a new
 * token valid for the configured lifetime. POST /events takes a Service Bus batch
 * ([{"Body":"<event JSON>"}]) with a valid token in Authorization: 201 and the events are kept;
 * an unknown or expired token gets 401.
 */
public final class AnalyticsService {
    private static final String BATCH_TYPE = "application/vnd.microsoft.servicebus.json";

    private final HttpServer server;
    private final long tokenLifetimeMillis;
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final List<JsonObject> received = new ArrayList<>();

    public AnalyticsService(long tokenLifetimeMillis) throws IOException {
        this.tokenLifetimeMillis = tokenLifetimeMillis;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/eventhub-info", this::info);
        server.createContext("/events", this::events);
        server.start();
    }

    /** The address the app's analytics setting points at. */
    public String serviceUrl() {
        return base() + "/eventhub-info";
    }

    /** The events received so far, each the JSON object the app sent as a batch entry's Body. */
    public synchronized List<JsonObject> received() {
        return new ArrayList<>(received);
    }

    /** Ends every token handed out so far, as if their lifetime had passed. */
    public void expireTokens() {
        tokens.replaceAll((token, expiry) -> 0L);
    }

    public void stop() {
        server.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void info(HttpExchange exchange) throws IOException {
        long expiry = System.currentTimeMillis() + tokenLifetimeMillis;
        String token = "SharedAccessSignature sr=" + base() + "/events&sig=" + UUID.randomUUID() + "&se=" + expiry / 1000;
        tokens.put(token, expiry);
        JsonObject info = new JsonObject();
        info.addProperty("telemetryEndpoint", base() + "/events");
        info.addProperty("authorizationToken", token);
        info.addProperty("expirationTimestamp", expiry);
        answer(exchange, 200, info.toString());
    }

    private void events(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        Long expiry = token == null ? null : tokens.get(token);
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!"POST".equals(exchange.getRequestMethod())
                || !BATCH_TYPE.equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
            answer(exchange, 400, "");
        } else if (expiry == null || expiry < System.currentTimeMillis()) {
            answer(exchange, 401, "");
        } else {
            JsonArray batch = JsonParser.parseString(text).getAsJsonArray();
            synchronized (this) {
                for (int i = 0; i < batch.size(); i++) {
                    String event = batch.get(i).getAsJsonObject().get("Body").getAsString();
                    received.add(JsonParser.parseString(event).getAsJsonObject());
                }
            }
            answer(exchange, 201, "");
        }
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
