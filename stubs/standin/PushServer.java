// Stand-in for the push-token server: registers a push token's device handle, sends it sign-in requests, checks the answers.
package standin;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;

import standin.gateway.GatewayServer;

/**
 * HTTPS on 127.0.0.1 (the gateway stand-in's server with these routes). Settings: {@code secret.<code>} = the base32
 * secret of the token whose QR carries {@code code=<code>}. {@code GET /nf/auth/metadata?code=..&handle=..} records the
 * handle (the device's registration token) and answers {@code tag=<tag>}; with a code from {@link #removalCode} (setting
 * {@code removal.<code>} = the handle) it drops that handle instead; {@link #requestSignIn} sends a push message to
 * the handle; {@code POST /nf/auth/answer} takes {@code totp=..&context=..} (or {@code otp=..}) and answers 200 only for the
 * right code (the token's 30 s SHA1 code now or one step before, or the code sent in an "otp" message), else 403.
 */
public final class PushServer implements Closeable {
    public final GatewayServer https;
    /** code → handle, tag → code, context → expected answer. */
    public final Map<String, String> handles = new ConcurrentHashMap<>();
    final Map<String, String> tags = new ConcurrentHashMap<>();
    final Map<String, String> pending = new ConcurrentHashMap<>();
    /** The answers received ("context=code ok|refused"). */
    public final List<String> answers = new CopyOnWriteArrayList<>();

    public PushServer(Properties settings) throws Exception {
        https = new GatewayServer(settings);
        https.route("/nf/auth/metadata", (request, exchange) -> {
            String code = request.param("code");
            String handle = request.param("handle");
            if (code != null && handle != null && handle.equals(settings.getProperty("removal." + code))) {
                // A removal code: the handle gets no more pushes.
                settings.remove("removal." + code);
                handles.values().removeIf(handle::equals);
                exchange.respond(200, null, "tag=" + UUID.randomUUID());
                return;
            }
            if (code == null || handle == null || settings.getProperty("secret." + code) == null) {
                exchange.respond(404, null, "unknown code");
                return;
            }
            String tag = UUID.randomUUID().toString();
            handles.put(code, handle);
            tags.put(tag, code);
            exchange.respond(200, null, "tag=" + tag);
        });
        https.route("/nf/auth/answer", (request, exchange) -> {
            String context = request.param("context");
            String expected = context == null ? null : pending.remove(context);
            String totp = request.param("totp");
            String sent = totp != null ? totp : request.param("otp");
            boolean right = expected != null && sent != null
                    && (totp != null ? expected.contains("," + sent + ",") : expected.equals(sent));
            answers.add(context + "=" + sent + (right ? " ok" : " refused"));
            exchange.respond(right ? 200 : 403, null, right ? "ok" : "refused");
        });
    }

    public String url() {
        return https.url();
    }

    /** Issues a one-time removal code for a registered handle (the setting {@code removal.<code>}), as its QR carries it. */
    public String removalCode(String handle) {
        String code = UUID.randomUUID().toString();
        https.settings.setProperty("removal." + code, handle);
        return code;
    }

    /**
     * Sends a sign-in request to the handle registered for the code; type "totp" asks for the token's code, "otp" carries
     * one. Returns the request's context, or null when the push reached no device.
     */
    public String requestSignIn(String code, String type, String message) throws ReflectiveOperationException {
        String tag = null;
        for (Map.Entry<String, String> t : tags.entrySet()) {
            if (t.getValue().equals(code)) {
                tag = t.getKey();
            }
        }
        String context = UUID.randomUUID().toString();
        Map<String, String> data = new HashMap<>();
        data.put("target", url() + "/nf/auth/answer");
        data.put("context", context);
        data.put("tag", tag);
        data.put("type", type);
        if (message != null) {
            data.put("message", message);
        }
        if ("otp".equals(type)) {
            String otp = String.valueOf(100000 + new java.security.SecureRandom().nextInt(900000));
            data.put("code", otp);
            pending.put(context, otp);
        } else {
            long step = System.currentTimeMillis() / 30000;
            String secret = https.settings.getProperty("secret." + code);
            pending.put(context, "," + totp(secret, step) + "," + totp(secret, step - 1) + ",");
        }
        String handle = handles.get(code);
        return handle != null && FirebaseMessagingService.deliver(handle, data) ? context : null;
    }

    /** RFC 6238 with HMAC-SHA1, 6 digits. */
    static String totp(String secret, long step) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(new Base32().decode(secret), "RAW"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
            int offset = hash[hash.length - 1] & 0x0f;
            return String.format("%06d", (ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff) % 1000000);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() throws IOException {
        https.close();
    }
}
