package com.pelvaro.citrixvpn.customtabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.view.View;
import android.widget.CompoundButton;

import com.pelvaro.CitrixVPN.R;
import com.pelvaro.citrixvpn.MainActivity;
import app.vpn.ConnectionStore;

import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;

import keystore.AndroidKeyStoreProvider;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.tls.HandshakeCertificates;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.gateway.GatewayServer;
import standin.gateway.SignInRoutes;
import standin.gateway.TunnelRoutes;
import standin.gateway.WebSignInRoutes;

/**
 * Web sign-in (AuthV3) from the main screen, against the gateway stand-in: a user connection to it, its switch, the
 * launcher, the sign-in page, the app's redirect. Each test class runs in its own process (VpnManager is one per
 * process, as on a device).
 */
public abstract class WebSignInScreen {
    GatewayServer gateway;
    WebSignInRoutes routes;
    OkHttpClient browser;
    Application app;
    MainActivity main;
    ActivityController<CustomChromeTabLauncherActivity> launcher;
    /** The message of the last dialog the user answered. */
    CharSequence answered;

    /** A browser that offers Custom Tabs is installed. */
    public static void installCustomTabsBrowser(Application app) {
        ResolveInfo browserApp = new ResolveInfo();
        browserApp.activityInfo = new ActivityInfo();
        browserApp.activityInfo.packageName = "org.example.browser";
        browserApp.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com")), browserApp);
        ResolveInfo tabs = new ResolveInfo();
        tabs.serviceInfo = new ServiceInfo();
        tabs.serviceInfo.packageName = "org.example.browser";
        tabs.serviceInfo.name = "CustomTabsService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent("android.support.customtabs.action.CustomTabsService").setPackage("org.example.browser"), tabs);
    }

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        Properties settings = new Properties();
        settings.setProperty("users", "alice:secret");
        gateway = TunnelRoutes.register(new GatewayServer(settings));
        new SignInRoutes(gateway);
        routes = WebSignInRoutes.register(gateway);
        HandshakeCertificates trusted = new HandshakeCertificates.Builder().addTrustedCertificate(gateway.certificate()).build();
        browser = new OkHttpClient.Builder().followRedirects(false)
                .sslSocketFactory(trusted.sslSocketFactory(), trusted.trustManager()).build();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A user connection to the gateway, as Add writes it.
        app.getSharedPreferences("Gateway", 0).edit().putString("spServer", gateway.url())
                .putString("spDescription", "Gateway").commit();
        app.getSharedPreferences("VPN_METADATA", 0).edit().putString("CONNECTION1", "Gateway")
                .putInt("NUM_VPN_CONNECTIONS", 1).putInt("PREF_CONNECTION_INDEX", 1)
                .putBoolean("UNTRUSTED_SERVER_SETTING", false).commit();
        ConnectionStore.getInstance().loadProfiles();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // What the main screen asks for at its start (the phone-state permission) is not this test's.
        }
    }

    @After
    public void tearDown() throws Exception {
        gateway.close();
    }

    /** The user signs in on the page; the web view meets the app's redirect and the launcher takes it back. */
    void signIn(WebView webView) throws Exception {
        String redirect;
        try (Response page = submit(shadowOf(webView).getLastLoadedUrl(), "secret")) {
            assertEquals(302, page.code());
            redirect = page.header("Location");
        }
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(redirect)));
        Robolectric.buildActivity(AuthV3RedirectActivity.class, next(AuthV3RedirectActivity.class)).setup();
        launcher.newIntent(next(CustomChromeTabLauncherActivity.class)).restart().resume();
    }

    /** The app asks for the VPN permission; granted, it asks for the VPN service with the session's cookie. */
    Intent vpnServiceStartsWith(String cookie) throws Exception {
        shadowOf(main).receiveResult(next(null), Activity.RESULT_OK, null);
        Intent service = await(() -> {
            Intent started = shadowOf(app).getNextStartedService();
            return started != null && started.getComponent() != null ? started : null;
        });
        assertEquals("NSC_AAAC=" + cookie, service.getStringExtra("COOKIE"));
        return service;
    }

    /** Taps the connection's switch and follows the app to the web view showing the sign-in page. */
    WebView connect() throws Exception {
        ((CompoundButton) main.findViewById(R.id.connectSwitch)).setChecked(true);
        launcher = Robolectric.buildActivity(CustomChromeTabLauncherActivity.class, next(CustomChromeTabLauncherActivity.class)).setup();
        launcher.pause().stop();
        Intent toWebView = next(SsoWebViewActivity.class);
        SsoWebViewActivity activity = Robolectric.buildActivity(SsoWebViewActivity.class, toWebView).setup().get();
        return activity.findViewById(R.id.citrixsso_webview);
    }

    /** Runs the main looper and background work until the app starts an activity (of the class, when given). */
    Intent next(Class<? extends Activity> expected) throws Exception {
        return await(() -> {
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && expected != null) {
                assertEquals(expected.getName(), started.getComponent().getClassName());
            }
            return started;
        });
    }

    <T> T await(Supplier<T> what) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The user accepts what the app asks (the gateway's certificate, a transfer).
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing() && dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE) {
                answered = shadowOf(dialog).getMessage();
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            T found = what.get();
            if (found != null) return found;
            Thread.sleep(50);
        }
        throw new AssertionError("nothing came");
    }

    /** The browser: loads the sign-in page and posts the form it shows. */
    Response submit(String url, String password) throws Exception {
        Uri start = Uri.parse(url);
        try (Response form = browser.newCall(new okhttp3.Request.Builder().url(url).build()).execute()) {
            assertTrue(form.body().string().contains("name=\"passwd\""));
        }
        return browser.newCall(new okhttp3.Request.Builder().url(url).post(new FormBody.Builder()
                .add("redirect_uri", start.getQueryParameter("redirect_uri")).add("login", "alice")
                .add("passwd", password).build()).build()).execute();
    }

    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
