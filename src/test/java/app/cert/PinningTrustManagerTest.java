/*
 * Drives sign-ins through the shared PinningTrustManager singleton against a gateway whose
 * certificate the device does not trust. A listener records every prompt and gives the answer held
 * in accept. The test checks three behaviours in turn: untrusted servers fail silently by default,
 * refused prompts fail, and an accepted chain is kept so that later sign-ins need no prompt.
 */
package app.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import app.solleno.SolleNo;
import app.vpn.ConnectionStore;
import app.vpn.VpnProfile;

import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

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

// The gateway stand-in's certificate is one the device doesn't trust; the sign-in clients connect
// through PinningTrustManager's singleton as the sign-in services set it up.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PinningTrustManagerTest {
    private GatewayServer gateway;
    /**
     * Each chain the trust manager asks about, kept in the order asked.
     */
    private final List<X509Certificate[]> prompts = new ArrayList<>();
    /**
     * The answer the listener gives to every prompt; it starts false.
     */
    private boolean accept;

    @Before
    public void setUp() throws Exception {
        gateway = new GatewayServer(new Properties());
        gateway.route("/vpn/index.html", (request, exchange) -> exchange.respond(200, null, "ok"));
        // The trust manager's settings come from ConnectionStore, so it must be set up before any
        // sign-in.
        ConnectionStore.initialize(RuntimeEnvironment.getApplication(), null);
        // The singleton outlives each test, so its cache of accepted chains is emptied to keep
        // earlier acceptances from being counted.
        PinningTrustManager.getInstance().getCertCache().setChains(new ArrayList<>());
        PinningTrustManager.getInstance().setPromptListener((chain, response) -> {
            prompts.add(chain);
            // Answers within the same call, so each sign-in finishes without any waiting.
            response.onResponse(accept);
        });
    }

    @After
    public void tearDown() throws IOException {
        // Drops the listener so the singleton holds no reference to this test instance.
        PinningTrustManager.getInstance().clearPromptListener();
        SolleNo.reset();
        gateway.close();
    }

    // What a sign-in does: profiles' pins loaded, the host pinned, then a request over the trust manager.
    private int signIn(String pinningConfig) throws Exception {
        VpnProfile profile = new VpnProfile();
        profile.setServerAddress(gateway.url());
        profile.setPinningConfig(pinningConfig);
        // Reset before initialize, so the only pins loaded are this profile's.
        SolleNo.reset();
        SolleNo.initialize(Collections.singletonList(profile));
        PinningTrustManager trustManager = PinningTrustManager.getInstance();
        trustManager.setPinnedHost("localhost");
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {trustManager}, new SecureRandom());
        // OkHttp is given the same trust manager as the context, so its certificate checks go
        // through the singleton too.
        OkHttpClient client = new OkHttpClient.Builder().sslSocketFactory(context.getSocketFactory(), trustManager).build();
        try (Response response = client.newCall(new Request.Builder().url(gateway.url() + "/vpn/index.html").build()).execute()) {
            return response.code();
        }
    }

    @Test
    public void untrustedCertificateIsBlockedOrPromptedAndRemembered() throws Exception {
        // Untrusted servers blocked (the default): fails without asking.
        assertThrows(IOException.class, () -> signIn(null));
        // Blocking mode refuses the chain without asking the listener.
        assertEquals(0, prompts.size());

        // After this settings change, untrusted chains are prompted instead of refused, as the
        // next assertions show.
        ConnectionStore.getInstance().settingsChanged(false, false, "");
        accept = false;
        assertThrows(IOException.class, () -> signIn(null));
        assertEquals(1, prompts.size());
        // The first certificate of the chain shown is the gateway's own leaf.
        assertEquals(gateway.certificate(), prompts.get(0)[0]);

        accept = true;
        assertEquals(200, signIn(null));
        assertEquals(2, prompts.size());
        // assertSame shows that the cache holds the very array handed to the listener.
        assertSame(prompts.get(1), PinningTrustManager.getInstance().getCertCache().getChains().get(0));

        // The accepted chain is remembered: the next sign-in asks no more.
        assertEquals(200, signIn(null));
        // The count stays at two, so the cached chain was trusted without a prompt.
        assertEquals(2, prompts.size());
    }
}
