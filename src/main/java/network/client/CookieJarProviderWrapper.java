package network.client;

import app.di3.AmlClientDependency;
import app.di3.KoinPropertyHost;
import app.jobs.KeyValueListener;
import app.provider.CookieJarProviderHolder;
import app.provider.TypedSupplier;

import dd.c0_2;
import dd.o_2;
import dd.w_2;

import kd.k_2;

import org.koin.core.Koin;
import org.koin.core.qualifier.Qualifier;
import org.koin.core.qualifier.QualifierKt;
import org.koin.core.qualifier.StringQualifier;
import org.koin.core.scope.Scope;

import pc.g_2;
import pc.h_2;

/**
 * Chooses which cookie-jar supplier the HTTP client gets: the dependency's session when present,
 * otherwise the TypedSupplier bound in Koin.
 */
public final class CookieJarProviderWrapper implements KoinPropertyHost, CookieJarProviderHolder {
    static final k_2[] propertyRefs = {c0_2.g(new w_2(c0_2.b(CookieJarProviderWrapper.class), "clientDependency", "getClientDependency()Lcom/pelvaro/authmanagerlite/IAMLClientDependency;")), c0_2.g(new w_2(c0_2.b(CookieJarProviderWrapper.class), "amlCookieJarProvider", "getAmlCookieJarProvider()Lcom/pelvaro/authmanagerlite/network/contracts/IHttpAMLCookieJarProvider;")), c0_2.g(new w_2(c0_2.b(CookieJarProviderWrapper.class), "logger", "getLogger()Lcom/pelvaro/authmanagerlite/common/contracts/ILogger;"))};
    private final g_2 clientDependency;
    private final g_2 cookieJarProvider;
    private final String tag = "CookieJarProviderWrapper";
    private final g_2 logger;

    public static final class CookieJarProviderWrapper$clientDependency$2 extends o_2 implements cd.a_2 {
        final cd.a_2 $parameters;
        final Qualifier $qualifier;
        final Scope $scope;

        public CookieJarProviderWrapper$clientDependency$2(Scope scope, Qualifier qualifier, cd.a_2 parameters) {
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

    public static final class CookieJarProviderWrapper$cookieJarProvider$2 extends o_2 implements cd.a_2 {
        final cd.a_2 $parameters;
        final Qualifier $qualifier;
        final Scope $scope;

        public CookieJarProviderWrapper$cookieJarProvider$2(Scope scope, Qualifier qualifier, cd.a_2 parameters) {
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
            // Resolves whichever TypedSupplier the root scope binds without a qualifier.
            return scope.get(c0_2.b(TypedSupplier.class), qualifier, parameters);
        }
    }

    public static final class CookieJarProviderWrapper$logger$2 extends o_2 implements cd.a_2 {
        final cd.a_2 $parameters;
        final Qualifier $qualifier;
        final Scope $scope;

        public CookieJarProviderWrapper$logger$2(Scope scope, Qualifier qualifier, cd.a_2 parameters) {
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

    /**
     * Only the client dependency is resolved with the amlClientDependencyWrapper qualifier; the
     * other two use the default binding. The root-scope queries happen inside invoke, not here.
     */
    public CookieJarProviderWrapper() {
        StringQualifier named = QualifierKt.named("amlClientDependencyWrapper");
        final Scope rootScope = getKoin().getRootScope();
        this.clientDependency = h_2.a(new CookieJarProviderWrapper$clientDependency$2(rootScope, named, null));
        Scope rootScope2 = getKoin().getRootScope();
        this.cookieJarProvider = h_2.a(new CookieJarProviderWrapper$cookieJarProvider$2(rootScope2, null, null));
        Scope rootScope3 = getKoin().getRootScope();
        this.logger = h_2.a(new CookieJarProviderWrapper$logger$2(rootScope3, null, null));
    }

    private final AmlClientDependency getClientDependency() {
        g_2 lazy = this.clientDependency;
        k_2 property = propertyRefs[0];
        return (AmlClientDependency) lazy.getValue();
    }

    private final TypedSupplier getCookieJarProvider() {
        g_2 lazy = this.cookieJarProvider;
        k_2 property = propertyRefs[1];
        return (TypedSupplier) lazy.getValue();
    }

    @Override // app.provider.CookieJarProviderHolder
    public TypedSupplier getProvider() {
        // The session is checked on every call, so one set after construction is returned from
        // then on. A null session falls back to the injected supplier.
        TypedSupplier session = getClientDependency().getSession();
        if (session == null) {
            session = getCookieJarProvider();
        }
        return session;
    }

    @Override
    public Koin getKoin() {
        return KoinPropertyHost.DefaultImpls.getKoin(this);
    }
}
