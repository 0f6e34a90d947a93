/*
 * Keeps the connection state to a browser's custom tabs service and launches URIs either in a
 * custom tab or through a WebView fallback. bind starts the service connection, and the connection
 * reports back through onConnected and onDisconnected. Those set or clear the client and forward
 * the event to an optional listener. getSession and newSession return a session only while a
 * client is held, and a logger is resolved lazily from the Koin root scope.
 */
package app.customtab;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import android.content.Context;
import android.net.Uri;

import app.di3.KoinPropertyHost;
import app.jobs.KeyValueListener;

import com.pelvaro.authmanagerlite.data.model.AuthType;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import org.koin.core.Koin;
import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

public final class CustomTabActivityHelper implements KoinPropertyHost,
        ConnectionCallback {
    private final String tag = "CustomTabActivityHelper";
    private CustomTabsClient client;
    private CustomTabsSession session;
    /**
     * Optional; events are forwarded only while it is non-null, and setting it again replaces the
     * previous listener.
     */
    private CustomTabConnectionListener connectionListener;
    /**
     * Non-null from a started bind until that bind fails; onDisconnected does not clear it, so
     * later bind calls keep returning early while it is set.
     */
    private CustomTabsServiceConnection connectionCallback;

    private final KeyValueListener getLogger() {
        return (KeyValueListener) loggerLazy.getValue();
    }

    /**
     * On first use after connecting, creates a session without a callback and caches it; with no
     * client the cached session is dropped and null is returned.
     */
    public final CustomTabsSession getSession() {
        if (this.client != null) {
            if (this.session != null) {
                return this.session;
            } else {
                CustomTabsClient client = this.client;


                this.session = client != null ? client.newSession(null) :
                        null;
                return this.session;
            }
        }

        this.session = null;
        return this.session;
    }

    /**
     * Unlike getSession, each call makes a fresh, uncached session carrying the given callback, or
     * returns null when not connected.
     */
    public final CustomTabsSession newSession(
            CustomTabsCallback customTabCallback) {
        CustomTabsClient client = this.client;

        return client != null ? client.newSession(customTabCallback) : null;
    }

    @Override
    public void onDisconnected() {
        // Both are cleared so getSession returns null until the next onConnected.
        this.client = null;
        this.session = null;

        CustomTabConnectionListener listener = this.connectionListener;

        if (listener != null) {
            listener.onDisconnected();
        }
    }

    @Override
    public void onConnected(CustomTabsClient client) {
        getLogger().onStarted(tag, "!@ onServiceConnected...");
        this.client = client;
        CustomTabsClient customTabsClient = this.client;
        if (customTabsClient != null) {
            // Warms up the browser with no flags as soon as the client arrives, before the
            // listener is told.
            customTabsClient.warmup(0L);
        }
        CustomTabConnectionListener listener = this.connectionListener;

        if (listener != null) {
            listener.onConnected();
        }
    }

    public final void setConnectionListener(CustomTabConnectionListener listener) {
        this.connectionListener = listener;
    }

    /**
     * Does nothing when a client is already connected, a bind is already made or packageName is
     * null. Otherwise it starts a bind through a new WeakServiceConnection.
     */
    public final void bind(String packageName, Context context) {

        if (this.client != null || this.connectionCallback != null) {
            return;
        }

        Context context1 = context;
        if (packageName != null) {
            this.connectionCallback = new WeakServiceConnection(this);
            // A false return means the bind could not be started, so the field is reset to let a
            // later bind try again.
            if (!CustomTabsClient.bindCustomTabsService(context1, packageName,
                    this.connectionCallback)) {
                this.connectionCallback = null;
            }
        }
    }

    public final void launchWithPackage(
            String packageName, Context context,
            CustomTabsIntent customTabsIntent, Uri uri) {
        // Pins the intent to this package so the URI opens in that browser rather than through the
        // chooser or the default handler.
        customTabsIntent.intent.setPackage(packageName);
        customTabsIntent.launchUrl(context, uri);
    }

    @Override
    public Koin getKoin() {
        return KoinPropertyHost.KoinPropertyHelper.resolveKoin(this);
    }

    private final Lazy loggerLazy;

    // Constructor
    public CustomTabActivityHelper() {
        // Only the root scope is captured here; the logger itself is fetched on the first
        // getLogger call.
        this.loggerLazy = LazyKt.lazy(
                new LoggerLookup(
                        getKoin().getScopeRegistry().getRootScope(),
                        null,
                        null));
    }

    /**
     * Opens the uri in a custom tab of the given package, or falls back
     * to the WebView when no package is given.
     */
    public final void launch(
            String packageName, Context context,
            CustomTabsIntent customTabsIntent, Uri uri,
            AuthType authType,
            WebViewFallback webViewFallback, String storeUrl) {
        if (packageName != null) {
            launchWithPackage(packageName, context, customTabsIntent, uri);
        } else {
            // Fallback to using webview
            getLogger().onStarted(tag, "!@ package name is null, falling back to webview...");
            // With a null fallback the URI is not opened at all; only the log line above records
            // the attempt.
            if (null != webViewFallback) {
                webViewFallback.openInWebView(context, uri, authType, storeUrl);
            }
        }
    }


    // Class Lookup
    public static final class LoggerLookup extends Lambda implements
            Function0 {
        final Scope scope;
        final Qualifier qualifier;
        final Function0 parameters;

        public LoggerLookup(
                Scope scope, Qualifier qualifier, Function0 parameters) {
            super(0);
            this.scope = scope;
            this.qualifier = qualifier;
            this.parameters = parameters;
        }

        @Override
        public final Object invoke() {
            Scope scope = this.scope;
            Qualifier qualifier = this.qualifier;
            Function0 parameters = this.parameters;
            return scope.get(
                    Reflection.getOrCreateKotlinClass(KeyValueListener.class), qualifier, parameters);
        }
    }

    static final KProperty[] $$delegatedProperties = new KProperty[]{
            Reflection.property1(new PropertyReference1Impl(
                    Reflection.getOrCreateKotlinClass(CustomTabActivityHelper.class), "logger",
                    "getLogger()Lcom/pelvaro/authmanagerlite/common/contracts/ILogger;"))
    };
}
