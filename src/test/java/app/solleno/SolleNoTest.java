package app.solleno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.pinconfig.PublicKeyPin;
import app.vpn.VpnProfile;

import com.pelvaro.citrixvpn.solleno.config.ConfigurationException;

import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.gateway.GatewayServer;

// Pins and subject-alt-names of a managed profile, checked on a TLS connection to the gateway stand-in
// the way the app's clients connect (an SSLContext over the trust manager SolleNo hands out).
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SolleNoTest {
    /**
     * Used where the configured pin must not be the gateway's own.
     */
    private static final String OTHER_PIN = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=";
    private GatewayServer gateway;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh gateway, which tearDown closes.
        gateway = new GatewayServer(new Properties());
        gateway.route("/vpn/index.html", (request, exchange) -> exchange.respond(200, null, "ok"));
    }

    @After
    public void tearDown() throws IOException {
        // SolleNo keeps static state, so it is reset to keep one test's profiles out of the next.
        SolleNo.reset();
        gateway.close();
    }

    private void pin(String server, String config) {
        // The server address becomes the profile's host, and the trust manager is later looked up
        // by that host.
        VpnProfile profile = new VpnProfile();
        profile.setServerAddress(server);
        profile.setPinningConfig(config);
        // Reset first so that initialize starts from this single profile only.
        SolleNo.reset();
        SolleNo.initialize(Collections.singletonList(profile));
    }

    // The accepted-chain trust the app builds after the user says yes: the gateway's own certificate.
    private X509TrustManager acceptedGateway() throws Exception {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        // A KeyStore must be loaded before entries can be added; loading with null gives an empty
        // store.
        store.load(null, null);
        store.setCertificateEntry("gw", gateway.certificate());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        // The first trust manager from the default factory is the X509 one, and it trusts only the
        // gateway's certificate.
        return (X509TrustManager) tmf.getTrustManagers()[0];
    }

    private int connect(X509TrustManager trustManager) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        // The null random source gives the platform default.
        context.init(null, new X509TrustManager[] {trustManager}, null);
        // OkHttp gets the same trust manager as the context, so both layers apply the same trust.
        OkHttpClient client = new OkHttpClient.Builder().sslSocketFactory(context.getSocketFactory(), trustManager).build();
        try (Response response = client.newCall(new Request.Builder().url(gateway.url() + "/vpn/index.html").build()).execute()) {
            // Any TLS failure reaches the caller as an IOException, since SSLException extends it.
            return response.code();
        }
    }

    /**
     * Follows the cause chain to the innermost exception, because the TLS layers wrap the original
     * failure.
     */
    private static String rootCause(Throwable e) {
        while (e.getCause() != null) {
            e = e.getCause();
        }
        // String.valueOf turns a null message into "null", so contains can still be called on it.
        return String.valueOf(e.getMessage());
    }

    @Test
    public void pinsAndSubjectAltNamesDecideTrust() throws Exception {
        // The gateway's real pin, so these cases can pin the right key.
        String gatewayPin = new PublicKeyPin(gateway.certificate()).toString();

        // No pin for the host: system trust, which doesn't know the gateway's certificate.
        pin(gateway.url(), null);
        // Without the accepted-chain fallback only system trust applies, and it rejects the
        // certificate.
        assertThrows(IOException.class, () -> connect(SolleNo.getInstance().getTrustManager("localhost")));

        // Another key pinned but not enforced, or expired: passes (the enforced pins are PinnedProfileTest's).
        pin(gateway.url(), "{\"pins\": [\"" + OTHER_PIN + "\"], \"enforcePinning\": false}");
        // The pin does not match and is not enforced, so trust falls to the fallback, which knows
        // the gateway.
        assertEquals(200, connect(SolleNo.getInstance().getTrustManagerWithFallback("localhost", acceptedGateway())));
        pin(gateway.url(), "{\"pins\": [\"" + OTHER_PIN + "\"], \"expirationDate\": \"2020-01-01\"}");
        // An expired pin is not applied, so the fallback decides again.
        assertEquals(200, connect(SolleNo.getInstance().getTrustManagerWithFallback("localhost", acceptedGateway())));

        // Subject-alt-names: the pinned IP is one of them; a name the certificate lacks fails.
        pin("https://127.0.0.1", "{\"pins\": [\"" + gatewayPin + "\"]}");
        assertEquals(200, connect(SolleNo.getInstance().getTrustManagerWithFallback("127.0.0.1", acceptedGateway())));
        pin("https://gateway.example", "{\"pins\": [\"" + gatewayPin + "\"]}");
        // Here the pin matches but the name is not in the certificate, so the connection still
        // fails.
        IOException sanFailure = assertThrows(IOException.class,
                () -> connect(SolleNo.getInstance().getTrustManagerWithFallback("gateway.example", acceptedGateway())));
        // The root cause is also the message shown when the assertion fails, which makes a wrong
        // failure easy to see.
        assertTrue(rootCause(sanFailure), rootCause(sanFailure).contains("hostname verification for [gateway.example] failed"));
    }

    @Test
    public void badPinningConfigurationIsRefused() {
        // Malformed JSON is refused while the profiles are loaded, before any connection is made.
        assertThrows(ConfigurationException.class, () -> pin("https://gw.example", "{pins"));
        // A well-formed configuration with a pin of the wrong shape fails with a different
        // exception.
        assertThrows(IllegalArgumentException.class, () -> pin("https://gw.example", "{\"pins\": [\"short\"]}"));
    }
}
