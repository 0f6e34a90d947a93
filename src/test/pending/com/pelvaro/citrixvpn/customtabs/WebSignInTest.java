package com.pelvaro.citrixvpn.customtabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.net.CookieManager;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.flags.FeatureFlagReader;
import app.log.Logger2;
import app.logging2.WorxLogAdapter;
import citrix.auth.AuthState;
import citrix.auth.AuthTabLauncher;
import citrix.auth.AuthV3Model;
import citrix.auth.AuthV3Service;
import citrix.auth.AuthenticateResponseParser;
import citrix.auth.SetClientResponseParser;
import citrix.auth.WebViewDoneResponseParser;
import com.pelvaro.CitrixVPN.R;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager;
import dagger.hilt.internal.GeneratedComponent;
import dagger.hilt.internal.GeneratedComponentManager;
import okhttp3.FormBody;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.tls.HandshakeCertificates;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;
import standin.gateway.GatewayServer;
import standin.gateway.WebSignInRoutes;

/**
 * Web sign-in (AuthV3) from detection to the web view or Custom Tab, the redirect, the token and set-client, transfer,
 * log off, cancel. Parked outside src/test/java until VpnUtils, HttpClientHolder (AuthConfig), PinningTrustManager,
 * ConnectionStore.isBlockUntrustedEnabled and FeatureFlagReader build; then it moves to src/test/java unchanged (the
 * gateway's certificate must then be trusted through PinningTrustManager as the app does).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WebSignInTest.App.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class WebSignInTest {
    /** The app's component as VpnApplication's would be (VpnApplication and AppComponent are not built yet). */
    public static class App extends Application implements GeneratedComponentManager<Object> {
        static AuthV3Model model;
        static final Logger2 logger = new WorxLogAdapter();
        final Component component = new Component();

        @Override
        public Object generatedComponent() {
            return component;
        }
    }

    static final class Component implements GeneratedComponent, ActivityRetainedComponent, ActivityComponent,
            ActivityRetainedComponentManager.ActivityRetainedComponentBuilderEntryPoint, ActivityRetainedComponentBuilder,
            ActivityComponentManager.ActivityComponentBuilderEntryPoint, ActivityComponentBuilder,
            AuthV3RedirectActivityInjector, CustomChromeTabLauncherActivityInjector, SsoWebViewActivityInjector {
        final CustomTabActivityHelper helper = new CustomTabActivityHelper(App.logger, FeatureFlagReader.INSTANCE);
        public ActivityRetainedComponentBuilder retainedComponentBuilder() { return this; }
        public ActivityComponentBuilder activityComponentBuilder() { return this; }
        public ActivityComponentBuilder activity(Activity activity) { return this; }
        public Component build() { return this; }

        public void inject(AuthV3RedirectActivity a) {
            AuthV3RedirectActivityMembersInjector.injectLogger(a, App.logger);
        }

        public void inject(CustomChromeTabLauncherActivity a) {
            CustomChromeTabLauncherActivityMembersInjector.injectLogger(a, App.logger);
            CustomChromeTabLauncherActivityMembersInjector.injectCustomTabActivityHelper(a, helper);
            CustomChromeTabLauncherActivityMembersInjector.injectCustomTabsHelper(a, new CustomTabsHelper(App.logger));
            BaseAuthActivityMembersInjector.injectAuthV3Model(a, App.model);
        }

        public void inject(SsoWebViewActivity a) {
            SsoWebViewActivityMembersInjector.injectLogger(a, App.logger);
            SsoWebViewActivityMembersInjector.injectAuthV3Model(a, App.model);
        }
    }

    GatewayServer gateway;
    WebSignInRoutes routes;
    OkHttpClient browser;
    final LinkedBlockingQueue<AuthState> states = new LinkedBlockingQueue<>();
    Application app;

    @Before
    public void setUp() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("users", "alice:secret");
        gateway = new GatewayServer(settings);
        routes = WebSignInRoutes.register(gateway);
        browser = new OkHttpClient.Builder().followRedirects(false).sslSocketFactory(
                        new HandshakeCertificates.Builder().addTrustedCertificate(gateway.certificate()).build().sslSocketFactory(),
                        new HandshakeCertificates.Builder().addTrustedCertificate(gateway.certificate()).build().trustManager())
                .build();
        app = (Application) org.robolectric.RuntimeEnvironment.getApplication();
        // As the app's component builds them: one CookieManager shared by the service and the client's cookie jar.
        CookieManager cookies = new CookieManager();
        App.model = new AuthV3Model(App.logger,
                new AuthV3Service(App.logger, new AuthenticateResponseParser(App.logger), new WebViewDoneResponseParser(App.logger),
                        new SetClientResponseParser(App.logger),
                        new OkHttpClient.Builder().cookieJar(new JavaNetCookieJar(cookies)).followRedirects(false), cookies),
                new AuthTabLauncher(app), new CustomTabsLauncher(app), FeatureFlagReader.INSTANCE);
    }

    @After
    public void tearDown() throws Exception {
        gateway.close();
    }

    @Test
    public void signsInThroughTheWebViewTransfersAndLogsOff() throws Exception {
        AuthState first = signIn("secret");
        assertTrue(String.valueOf(first), first instanceof AuthState.Authenticated);
        assertEquals(1, routes.sessions.size());

        // The same user again: the gateway offers to transfer the active session.
        AuthState second = signIn("secret");
        assertTrue(second instanceof AuthState.TransferLoginRequired);
        App.model.transferSession();
        AuthState transferred = next();
        assertTrue(transferred instanceof AuthState.Authenticated);
        assertEquals(Map.of(((AuthState.Authenticated) transferred).getSessionCookie(), "alice"), routes.sessions);

        App.model.logoff();
        assertTrue(next() instanceof AuthState.LoggedOff);
        assertTrue(routes.sessions.isEmpty());
    }

    @Test
    public void wrongPasswordStaysOnThePageAndBackCancels() throws Exception {
        ActivityController<CustomChromeTabLauncherActivity> launcher = openLauncher();
        WebView webView = openWebView();
        String url = shadowOf(webView).getLastLoadedUrl();
        try (Response page = submit(url, "wrong")) {
            assertEquals(200, page.code());
            assertTrue(page.body().string().contains("Incorrect user name or password"));
        }
        // Back leaves the web view; the launcher comes back without a redirect and cancels.
        launcher.restart().resume();
        assertTrue(next() instanceof AuthState.UserCancelled);
        assertEquals(1, routes.cancels);
    }

    @Test
    public void signsInThroughACustomTab() throws Exception {
        // A browser that offers Custom Tabs is installed.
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

        ActivityController<CustomChromeTabLauncherActivity> launcher = openLauncher();
        Intent tab = shadowOf(app).getNextStartedActivity();
        assertEquals("org.example.browser", tab.getPackage());
        String redirect;
        try (Response page = submit(tab.getDataString(), "secret")) {
            redirect = page.header("Location");
        }
        // The browser opens the app's redirect; Android hands it to the activity whose filter takes it.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(AuthV3RedirectActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        Robolectric.buildActivity(AuthV3RedirectActivity.class, view).setup();
        launcher.newIntent(shadowOf(app).getNextStartedActivity()).restart().resume();
        assertTrue(next() instanceof AuthState.Authenticated);
    }

    /** Connect as VpnManager does: detect, start the sign-in, then the user signs in on the page. */
    private AuthState signIn(String password) throws Exception {
        ActivityController<CustomChromeTabLauncherActivity> launcher = openLauncher();
        WebView webView = openWebView();
        String redirect;
        try (Response page = submit(shadowOf(webView).getLastLoadedUrl(), password)) {
            assertEquals(302, page.code());
            redirect = page.header("Location");
        }
        // The web view meets the app's redirect and hands it to AuthV3RedirectActivity.
        boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(redirect));
        assertTrue(handled);
        Intent toRedirect = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(AuthV3RedirectActivity.class, toRedirect).setup();
        // AuthV3RedirectActivity brings the launcher (single top) back with the redirect.
        launcher.newIntent(shadowOf(app).getNextStartedActivity()).restart().resume();
        return next();
    }

    private ActivityController<CustomChromeTabLauncherActivity> openLauncher() throws Exception {
        LinkedBlockingQueue<String> detected = new LinkedBlockingQueue<>();
        App.model.startDetection(gateway.url(), "127.0.0.1", path -> detected.add(path == null ? "" : path));
        String startPath = detected.poll(20, TimeUnit.SECONDS);
        assertEquals("/nf/auth/start", startPath);
        App.model.startAuth(startPath, states::add);
        assertTrue(next() instanceof AuthState.InProgress);
        Intent toLauncher = null;
        for (int i = 0; i < 200 && toLauncher == null; i++) {
            Thread.sleep(50);
            toLauncher = shadowOf(app).getNextStartedActivity();
        }
        // No browser here offers Custom Tabs, so the launcher falls back to the web view.
        ActivityController<CustomChromeTabLauncherActivity> launcher =
                Robolectric.buildActivity(CustomChromeTabLauncherActivity.class, toLauncher).setup();
        launcher.pause().stop();
        return launcher;
    }

    private WebView openWebView() {
        Intent toWebView = shadowOf(app).getNextStartedActivity();
        assertEquals(SsoWebViewActivity.class.getName(), toWebView.getComponent().getClassName());
        SsoWebViewActivity activity = Robolectric.buildActivity(SsoWebViewActivity.class, toWebView).setup().get();
        return activity.findViewById(R.id.citrixsso_webview);
    }

    /** The browser: loads the sign-in page and posts the form it shows. */
    private Response submit(String url, String password) throws Exception {
        Uri start = Uri.parse(url);
        try (Response form = browser.newCall(new okhttp3.Request.Builder().url(url).build()).execute()) {
            assertTrue(form.body().string().contains("name=\"passwd\""));
        }
        return browser.newCall(new okhttp3.Request.Builder().url(url).post(new FormBody.Builder()
                .add("redirect_uri", start.getQueryParameter("redirect_uri")).add("login", "alice")
                .add("passwd", password).build()).build()).execute();
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private AuthState next() throws InterruptedException {
        ShadowLooper.idleMainLooper();
        AuthState state = states.poll(20, TimeUnit.SECONDS);
        return state;
    }
}
