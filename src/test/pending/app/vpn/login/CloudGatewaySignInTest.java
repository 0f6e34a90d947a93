package app.vpn.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import app.cert.PinningTrustManager;
import app.cookie.ConnectionSettings;
import app.solleno.SolleNo;

import com.pelvaro.citrixvpn.AppHolder;

import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.tls.HandshakeCertificates;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import standin.StoreServer;
import standin.gateway.GatewayServer;
import standin.gateway.SignInRoutes;

/** A cloud gateway: the service token comes from the store stand-in with the store app's primary token, and signs in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudGatewaySignInTest {

    /** The store app, signed in to the store with a primary token living lifetimeMs, and a cloud gateway of that store. */
    private static GatewayLoginTask connect(GatewayServer gateway, StoreServer store, long lifetimeMs, ConnectionSettings settings) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppHolder.Companion.getOrCreate(context, null);
        PackageInfo storeApp = new PackageInfo();
        storeApp.packageName = "com.pelvaro.Receiver";
        storeApp.applicationInfo = new ApplicationInfo();
        storeApp.applicationInfo.packageName = storeApp.packageName;
        storeApp.applicationInfo.dataDir = Files.createTempDirectory("store-app").toString();
        Shadows.shadowOf(context.getPackageManager()).installPackage(storeApp);
        context.createPackageContext(storeApp.packageName, 0).getSharedPreferences("StoreSettings", Context.MODE_PRIVATE).edit()
                .putString("storeUrl", store.url()).putString("authDomain", "example")
                .putString("primaryToken", store.signIn(lifetimeMs)).commit();
        // The device trusts the store's certificate; the gateway's is accepted at the app's own prompt.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(store.https.certificate()).build().sslSocketFactory());
        SolleNo.reset();
        SolleNo.initialize(Collections.emptyList());
        PinningTrustManager.getInstance().setPromptListener((chain, response) -> response.onResponse(true));
        store.serve(gateway.url());
        settings.setRealm("example");
        // No client certificate, as a connection without one starts the task.
        return new GatewayLoginTask(new Callback(), settings, "Connecting", null, "Disabled");
    }

    @Test
    public void serviceTokenFromTheStoreSignsInAndAnExpiredPrimaryTokenIsReported() throws Exception {
        Properties shared = new Properties();
        try (GatewayServer server = new GatewayServer(shared); StoreServer store = new StoreServer(shared)) {
            SignInRoutes gateway = new SignInRoutes(server);
            ConnectionSettings settings = new ConnectionSettings(server.url());
            GatewayLoginTask task = connect(server, store, 60_000, settings);

            task.runTask(8);
            assertEquals(ConnectionSettings.GatewayType.CLOUD, settings.getGatewayType());
            task.runTask(9);
            String token = settings.getAthenaToken();
            assertNotNull(token);
            assertEquals(7, settings.getStatus());
            task.runTask(2);
            assertEquals(token, gateway.user(settings.getSessionCookie()));

            ConnectionSettings expired = new ConnectionSettings(server.url());
            GatewayLoginTask late = connect(server, store, -1, expired);
            late.runTask(8);
            late.runTask(9);
            assertNull(expired.getAthenaToken());
            assertEquals(-11, expired.getStatus());
            late.runTask(2);
            assertEquals(-1, expired.getStatus());
        }
    }

    /** The type probe asks the callback for the context. */
    private static final class Callback implements GatewayLoginTask.LoginCallback {
        public void onCleanup() {}
        public void onPhoneStatePermissionDenied() {}
        public void showProgress(String title) {}
        public void setProgressVisible(boolean visible) {}
        public Context getContext() { return RuntimeEnvironment.getApplication(); }
        public void onLoginRequired() {}
        public void onGatewayTypeDiscovered(ConnectionSettings.GatewayType type) {}
        public void onAthenaTokenFetched(boolean success) {}
        public void onRegistrationRequired(String registration) {}
        public void onCredentialsNeeded() {}
    }
}
