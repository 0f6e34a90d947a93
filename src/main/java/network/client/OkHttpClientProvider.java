package network.client;

import app.di3.AmlClientDependency;
import app.di3.KoinPropertyHost;
import app.jobs.KeyValueListener;
import app.network.HttpLoggingInterceptor;
import app.provider.CookieJarProviderHolder;
import app.provider.ValueSupplier;

import bg.a0_2;
import bg.e0_2;
import bg.l_2;

import dd.c0_2;
import dd.m_2;
import dd.o_2;
import dd.w_2;

import java.util.concurrent.TimeUnit;

import kd.k_2;

import org.koin.core.Koin;
import org.koin.core.qualifier.Qualifier;
import org.koin.core.qualifier.QualifierKt;
import org.koin.core.qualifier.StringQualifier;
import org.koin.core.scope.Scope;

import pc.g_2;
import pc.h_2;
import pc.y_2;

import qc.r_2;

public final class OkHttpClientProvider implements KoinPropertyHost, ValueSupplier {
    static final k_2[] propertyRefs = {c0_2.g(new w_2(c0_2.b(OkHttpClientProvider.class), "clientDependency", "getClientDependency()Lcom/pelvaro/authmanagerlite/IAMLClientDependency;")), c0_2.g(new w_2(c0_2.b(OkHttpClientProvider.class), "logger", "getLogger()Lcom/pelvaro/authmanagerlite/common/contracts/ILogger;")), c0_2.g(new w_2(c0_2.b(OkHttpClientProvider.class), "cookieJarProviderWrapper", "getCookieJarProviderWrapper()Lcom/pelvaro/authmanagerlite/network/contracts/ICookieJarProviderWrapper;"))};
    private final g_2 clientDependency;
    private final g_2 cookieJarProviderWrapper;
    /**
     * The client is written once under the lock and read without it; volatile makes the built
     * client visible to other threads.
     */
    private volatile a0_2 okHttpClient;
    private final g_2 logger;
    private final String tag = "AMLOkHttpClientProvider";
    private final Object lock = new Object();

    public static final class OkHttpClientProvider$clientDependency$2 extends o_2 implements cd.a_2 {
        final cd.a_2 $parameters;
        final Qualifier $qualifier;
        final Scope $scope;

        public OkHttpClientProvider$clientDependency$2(Scope scope, Qualifier qualifier, cd.a_2 parameters) {
            super(0);
            this.$scope = scope;
            this.$qualifier = qualifier;
            this.$parameters = parameters;
        }

        @Override
        public final Object invoke() {
            Scope scope = this.$scope;
            Qualifier qualifier = this.$qualifier;
            cd.a_2 parameters = this.$parameters;
            return scope.get(c0_2.b(AmlClientDependency.class), qualifier, parameters);
        }
    }

    public static final class OkHttpClientProvider$logger$2 extends o_2 implements cd.a_2 {
        final cd.a_2 $parameters;
        final Qualifier $qualifier;
        final Scope $scope;

        public OkHttpClientProvider$logger$2(Scope scope, Qualifier qualifier, cd.a_2 parameters) {
            super(0);
            this.$scope = scope;
            this.$qualifier = qualifier;
            this.$parameters = parameters;
        }

        @Override
        public final Object invoke() {
            Scope scope = this.$scope;
            Qualifier qualifier = this.$qualifier;
            cd.a_2 parameters = this.$parameters;
            return scope.get(c0_2.b(KeyValueListener.class), qualifier, parameters);
        }
    }

    public static final class OkHttpClientProvider$cookieJarProviderWrapper$2 extends o_2 implements cd.a_2 {
        final cd.a_2 $parameters;
        final Qualifier $qualifier;
        final Scope $scope;

        public OkHttpClientProvider$cookieJarProviderWrapper$2(Scope scope, Qualifier qualifier, cd.a_2 parameters) {
            super(0);
            this.$scope = scope;
            this.$qualifier = qualifier;
            this.$parameters = parameters;
        }

        @Override
        public final Object invoke() {
            Scope scope = this.$scope;
            Qualifier qualifier = this.$qualifier;
            cd.a_2 parameters = this.$parameters;
            return scope.get(c0_2.b(CookieJarProviderHolder.class), qualifier, parameters);
        }
    }

    /**
     * The root-scope lookups run inside each invoke, not in this constructor. Only the client
     * dependency uses the amlClientDependencyWrapper qualifier. The logger and cookie-jar holder
     * use the unqualified binding.
     */
    public OkHttpClientProvider() {
        StringQualifier named = QualifierKt.named("amlClientDependencyWrapper");
        final Scope rootScope = getKoin().getRootScope();
        this.clientDependency = h_2.a(new OkHttpClientProvider$clientDependency$2(rootScope, named, null));
        Scope rootScope2 = getKoin().getRootScope();
        this.logger = h_2.a(new OkHttpClientProvider$logger$2(rootScope2, null, null));
        Scope rootScope3 = getKoin().getRootScope();
        this.cookieJarProviderWrapper = h_2.a(new OkHttpClientProvider$cookieJarProviderWrapper$2(rootScope3, null, null));
    }

    private final AmlClientDependency getClientDependency() {
        g_2 lazy = this.clientDependency;
        k_2 property = propertyRefs[0];
        return (AmlClientDependency) lazy.getValue();
    }

    private final KeyValueListener getLogger() {
        g_2 lazy = this.logger;
        k_2 property = propertyRefs[1];
        return (KeyValueListener) lazy.getValue();
    }

    private final CookieJarProviderHolder getCookieJarProviderWrapper() {
        g_2 lazy = this.cookieJarProviderWrapper;
        k_2 property = propertyRefs[2];
        return (CookieJarProviderHolder) lazy.getValue();
    }

    /**
     * This is called only when the client dependency supplies no builder. Each call makes a new
     * builder with 2-minute values for two settings.
     */
    private final a0_2.a_2 createBaseBuilder() {
        getLogger().log(tag, "!@ leveraging amlOkHttpBuilder...");
        l_2 l_2Var = new l_2.a_2(l_2.i).a().b().c();
        a0_2.a_2 aVar2 = new a0_2.a_2();
        TimeUnit timeUnit = TimeUnit.MINUTES;
        a0_2.a_2 j = aVar2.e(2L, timeUnit).O(2L, timeUnit).f(r_2.e(l_2Var)).j(false);
        m_2.b(j, "OkHttpClient.Builder().c…followSslRedirects(false)");
        return j;
    }

    /**
     * This is the fallback User-Agent used when the dependency gives no token.
     */
    private final String defaultUserAgent() {
        getLogger().log(tag, "!@ leveraging amlUserAgent...");
        return "okhttp3.1";
    }

    @Override
    public a0_2 get() {
        // Double-checked locking. The unlocked check skips the lock once the client is built, and
        // the check inside the lock stops two threads from both building it.
        if (okHttpClient == null) {
            synchronized (lock) {
                if (okHttpClient == null) {
                    okHttpClient = buildClient();
                }
                y_2 unit = y_2.a;
            }
        }
        // The volatile field is read once, so the returned value is the one just checked.
        a0_2 okhttpClient = okHttpClient;
        if (okhttpClient == null) {
            m_2.r();
        }
        return okhttpClient;
    }

    // Sets the User-Agent header on every outgoing request.
    static final class UserAgentInterceptor implements bg.w_2 {
        final String userAgent;

        /**
         * The value is captured when the client is built and stays fixed for that client's
         * lifetime.
         */
        UserAgentInterceptor(String str) {
            this.userAgent = str;
        }

        @Override
        public final e0_2 a(bg.w_2.a_2 chain) {
            bg.c0_2.a_2 requestBuilder = chain.c().i();
            String str = this.userAgent;
            if (str == null) {
                m_2.r();
            }
            return chain.b(requestBuilder.g("User-Agent", str).b());
        }
    }

    /**
     * A builder from getAuthState is used as given, without the user-agent and logging
     * interceptors. The cookie jar is applied in both cases. A non-null token becomes the
     * User-Agent value; otherwise the fixed default is used.
     */
    private final a0_2 buildClient() {
        String str;
        a0_2.a_2 authState = getClientDependency().getAuthState();
        if (authState == null) {
            authState = createBaseBuilder();
            String token = getClientDependency().getToken();
            if (token != null) {
                str = token;
            } else {
                str = defaultUserAgent();
            }
            authState.b(new UserAgentInterceptor(str)).a(new HttpLoggingInterceptor());
        }
        // This runs once per provider instance because get caches the client. A session that
        // appears later is not picked up by this client.
        authState.g(getCookieJarProviderWrapper().getProvider().get());
        a0_2 okhttpBuilder = authState.c();
        m_2.b(okhttpBuilder, "okhttpBuilder.build()");
        return okhttpBuilder;
    }

    @Override
    public Koin getKoin() {
        return KoinPropertyHost.DefaultImpls.getKoin(this);
    }
}
