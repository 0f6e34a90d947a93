/*
 * Builds one OkHttpClient lazily and hands the same instance to every get call. On the first call,
 * under a lock, buildClient either takes a builder offered by the client dependency's getAuthState
 * or assembles a default one with two-minute timeouts, a single TLS connection spec, no
 * cross-scheme redirects, a User-Agent network interceptor and a logging interceptor. On both
 * paths the cookie jar comes from the CookieJarProviderHolder binding and is installed just before
 * build. The client dependency, logger and holder come from the Koin root scope through Lazy
 * wrappers, so each is looked up only when first used.
 */
package network.client;

import app.di3.AmlClientDependency;
import app.di3.KoinPropertyHost;
import app.jobs.KeyValueListener;
import app.network.HttpLoggingInterceptor;
import app.provider.CookieJarProviderHolder;
import app.provider.ValueSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ConnectionSpec;

import kotlin.jvm.internal.Reflection;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import kotlin.reflect.KProperty;

import org.koin.core.Koin;
import org.koin.core.qualifier.Qualifier;
import org.koin.core.qualifier.QualifierKt;
import org.koin.core.qualifier.StringQualifier;
import org.koin.core.scope.Scope;

import kotlin.Lazy;
import kotlin.LazyKt;

import kotlin.collections.CollectionsKt;
import okhttp3.Request;
import okhttp3.Interceptor;
import kotlin.jvm.functions.Function0;

public final class OkHttpClientProvider implements KoinPropertyHost, ValueSupplier {
    /**
     * Property references for client dependency, logger and cookie-jar holder, read by index 0, 1
     * and 2 in the matching getters.
     */
    static final KProperty[] propertyRefs = {Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(OkHttpClientProvider.class), "clientDependency", "getClientDependency()Lcom/pelvaro/authmanagerlite/IAMLClientDependency;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(OkHttpClientProvider.class), "logger", "getLogger()Lcom/pelvaro/authmanagerlite/common/contracts/ILogger;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(OkHttpClientProvider.class), "cookieJarProviderWrapper", "getCookieJarProviderWrapper()Lcom/pelvaro/authmanagerlite/network/contracts/ICookieJarProviderWrapper;"))};
    private final Lazy clientDependency;
    private final Lazy cookieJarProviderWrapper;
    /**
     * Volatile so a thread that sees a non-null value in the unlocked check also sees a fully
     * built client; it is written only inside the lock.
     */
    private volatile OkHttpClient okHttpClient;
    private final Lazy logger;
    private final String tag = "AMLOkHttpClientProvider";
    /**
     * Monitor for the second check in get, so at most one thread runs buildClient while the field
     * is null; if buildClient throws, the field stays null and the next get tries again.
     */
    private final Object lock = new Object();

    /**
     * Lazy initializer whose invoke fetches AmlClientDependency from the captured scope with the
     * captured qualifier.
     */
    public static final class OkHttpClientProvider$clientDependency$2 extends Lambda implements Function0 {
        final Function0 $parameters;
        final Qualifier $qualifier;
        final Scope $scope;

        public OkHttpClientProvider$clientDependency$2(Scope scope, Qualifier qualifier, Function0 parameters) {
            super(0);
            this.$scope = scope;
            this.$qualifier = qualifier;
            this.$parameters = parameters;
        }

        @Override
        public final Object invoke() {
            Scope scope = this.$scope;
            Qualifier qualifier = this.$qualifier;
            Function0 parameters = this.$parameters;
            return scope.get(Reflection.getOrCreateKotlinClass(AmlClientDependency.class), qualifier, parameters);
        }
    }

    /**
     * Lazy initializer whose invoke fetches the KeyValueListener binding used for this class's log
     * calls.
     */
    public static final class OkHttpClientProvider$logger$2 extends Lambda implements Function0 {
        final Function0 $parameters;
        final Qualifier $qualifier;
        final Scope $scope;

        public OkHttpClientProvider$logger$2(Scope scope, Qualifier qualifier, Function0 parameters) {
            super(0);
            this.$scope = scope;
            this.$qualifier = qualifier;
            this.$parameters = parameters;
        }

        @Override
        public final Object invoke() {
            Scope scope = this.$scope;
            Qualifier qualifier = this.$qualifier;
            Function0 parameters = this.$parameters;
            return scope.get(Reflection.getOrCreateKotlinClass(KeyValueListener.class), qualifier, parameters);
        }
    }

    /**
     * Lazy initializer whose invoke fetches the CookieJarProviderHolder binding whose provider
     * supplies the client's cookie jar.
     */
    public static final class OkHttpClientProvider$cookieJarProviderWrapper$2 extends Lambda implements Function0 {
        final Function0 $parameters;
        final Qualifier $qualifier;
        final Scope $scope;

        public OkHttpClientProvider$cookieJarProviderWrapper$2(Scope scope, Qualifier qualifier, Function0 parameters) {
            super(0);
            this.$scope = scope;
            this.$qualifier = qualifier;
            this.$parameters = parameters;
        }

        @Override
        public final Object invoke() {
            Scope scope = this.$scope;
            Qualifier qualifier = this.$qualifier;
            Function0 parameters = this.$parameters;
            return scope.get(Reflection.getOrCreateKotlinClass(CookieJarProviderHolder.class), qualifier, parameters);
        }
    }

    public OkHttpClientProvider() {
        // Same named qualifier as the cookie-jar wrapper uses for its client dependency; logger
        // and holder use unqualified lookups.
        StringQualifier named = QualifierKt.named("amlClientDependencyWrapper");
        final Scope rootScope = getKoin().getScopeRegistry().getRootScope();
        this.clientDependency = LazyKt.lazy(new OkHttpClientProvider$clientDependency$2(rootScope, named, null));
        Scope rootScope2 = getKoin().getScopeRegistry().getRootScope();
        this.logger = LazyKt.lazy(new OkHttpClientProvider$logger$2(rootScope2, null, null));
        Scope rootScope3 = getKoin().getScopeRegistry().getRootScope();
        this.cookieJarProviderWrapper = LazyKt.lazy(new OkHttpClientProvider$cookieJarProviderWrapper$2(rootScope3, null, null));
    }

    private final AmlClientDependency getClientDependency() {
        Lazy lazy = this.clientDependency;
        KProperty property = propertyRefs[0];
        return (AmlClientDependency) lazy.getValue();
    }

    private final KeyValueListener getLogger() {
        Lazy lazy = this.logger;
        KProperty property = propertyRefs[1];
        return (KeyValueListener) lazy.getValue();
    }

    private final CookieJarProviderHolder getCookieJarProviderWrapper() {
        Lazy lazy = this.cookieJarProviderWrapper;
        KProperty property = propertyRefs[2];
        return (CookieJarProviderHolder) lazy.getValue();
    }

    /**
     * Default builder, used only when the client dependency offers none: connect and read timeouts
     * of 2 minutes each, one connection spec and redirects between HTTP and HTTPS not followed.
     */
    private final OkHttpClient.Builder createBaseBuilder() {
        getLogger().onStarted(tag, "!@ leveraging amlOkHttpBuilder...");
        // Starts from MODERN_TLS, but allEnabledCipherSuites and allEnabledTlsVersions make the
        // spec defer to whatever the platform socket has enabled.
        ConnectionSpec connectionSpec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).allEnabledCipherSuites().allEnabledTlsVersions().build();
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit timeUnit = TimeUnit.MINUTES;
        // connectionSpecs replaces OkHttp's default list, so only this TLS spec is offered and no
        // cleartext spec is in it.
        OkHttpClient.Builder configuredBuilder = builder.connectTimeout(2L, timeUnit).readTimeout(2L, timeUnit).connectionSpecs(CollectionsKt.listOf(connectionSpec)).followSslRedirects(false);
        Intrinsics.checkExpressionValueIsNotNull(configuredBuilder, "OkHttpClient.Builder().c…followSslRedirects(false)");
        return configuredBuilder;
    }

    /**
     * User-Agent used when getToken returns null; it logs each time it is chosen.
     */
    private final String defaultUserAgent() {
        getLogger().onStarted(tag, "!@ leveraging amlUserAgent...");
        return "okhttp3.1";
    }

    /**
     * Double-checked lazy init: the unlocked read avoids the lock once the client exists, and the
     * re-check inside stops a second build when two threads both saw null.
     */
    @Override
    public OkHttpClient get() {
        if (okHttpClient == null) {
            synchronized (lock) {
                if (okHttpClient == null) {
                    okHttpClient = buildClient();
                }
            }
        }
        // Read once into a local so the null check and the return use the same value; buildClient
        // already rejects a null build result.
        OkHttpClient okhttpClient = okHttpClient;
        if (okhttpClient == null) {
            Intrinsics.throwNpe();
        }
        return okhttpClient;
    }

    // Sets the User-Agent header on every outgoing request.
    static final class UserAgentInterceptor implements Interceptor {
        /**
         * Value sent as User-Agent, fixed at construction.
         */
        final String userAgent;

        UserAgentInterceptor(String str) {
            this.userAgent = str;
        }

        /**
         * Copies the request, sets User-Agent with header, which replaces any existing value, and
         * passes the copy on; a null value throws NullPointerException before proceeding.
         */
        @Override
        public final Response intercept(Interceptor.Chain chain) throws IOException {
            Request.Builder requestBuilder = chain.request().newBuilder();
            String str = this.userAgent;
            if (str == null) {
                Intrinsics.throwNpe();
            }
            return chain.proceed(requestBuilder.header("User-Agent", str).build());
        }
    }

    /**
     * Two paths: a non-null builder from getAuthState gets only its cookie jar set, changing that
     * builder in place, with no timeouts or interceptors added; otherwise the default builder is
     * used. Example: getAuthState null and getToken "abc" gives User-Agent "abc"; getToken null
     * gives the default string.
     */
    private final OkHttpClient buildClient() {
        String str;
        OkHttpClient.Builder authState = getClientDependency().getAuthState();
        if (authState == null) {
            authState = createBaseBuilder();
            String token = getClientDependency().getToken();
            if (token != null) {
                str = token;
            } else {
                str = defaultUserAgent();
            }
            // As a network interceptor it runs after OkHttp fills in its own default User-Agent,
            // so this value is what goes on the wire; the logging interceptor is an application
            // interceptor, seeing each call once.
            authState.addNetworkInterceptor(new UserAgentInterceptor(str)).addInterceptor(new HttpLoggingInterceptor());
        }
        // Set on both paths, overriding any jar the builder had. The jar is read at build time, so
        // a later change in the session supplier does not reach the cached client.
        authState.cookieJar(getCookieJarProviderWrapper().getProvider().get());
        OkHttpClient okhttpBuilder = authState.build();
        Intrinsics.checkExpressionValueIsNotNull(okhttpBuilder, "okhttpBuilder.build()");
        return okhttpBuilder;
    }

    /**
     * Every root-scope lookup in the constructor goes through this.
     */
    @Override
    public Koin getKoin() {
        return KoinPropertyHost.KoinPropertyHelper.resolveKoin(this);
    }
}
