/*
 * Chooses which cookie-jar supplier the HTTP client uses. Three dependencies are resolved from the
 * Koin root scope, each through a Lazy whose lambda calls scope.get only on first access, so
 * nothing is looked up while the object is built. getProvider prefers the supplier returned by the
 * client dependency's getSession and falls back to the unqualified TypedSupplier binding when that
 * is null. The constructor already calls getKoin three times, so whatever it resolves must be
 * reachable at construction.
 */
package network.client;

import app.di3.AmlClientDependency;
import app.di3.KoinPropertyHost;
import app.jobs.KeyValueListener;
import app.provider.CookieJarProviderHolder;
import app.provider.TypedSupplier;

import kotlin.jvm.internal.Reflection;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;

import kotlin.reflect.KProperty;

import org.koin.core.Koin;
import org.koin.core.qualifier.Qualifier;
import org.koin.core.qualifier.QualifierKt;
import org.koin.core.qualifier.StringQualifier;
import org.koin.core.scope.Scope;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

public final class CookieJarProviderWrapper implements KoinPropertyHost, CookieJarProviderHolder {
    /**
     * Property references for the lazily resolved fields, in the order client dependency,
     * cookie-jar provider, logger; the getters read slots 0 and 1 by index.
     */
    static final KProperty[] propertyRefs = {Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(CookieJarProviderWrapper.class), "clientDependency", "getClientDependency()Lcom/pelvaro/authmanagerlite/IAMLClientDependency;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(CookieJarProviderWrapper.class), "amlCookieJarProvider", "getAmlCookieJarProvider()Lcom/pelvaro/authmanagerlite/network/contracts/IHttpAMLCookieJarProvider;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(CookieJarProviderWrapper.class), "logger", "getLogger()Lcom/pelvaro/authmanagerlite/common/contracts/ILogger;"))};
    /**
     * Resolved on the first getClientDependency call; the Lazy caches the result, so later calls
     * skip the Koin lookup.
     */
    private final Lazy clientDependency;
    private final Lazy cookieJarProvider;
    private final String tag = "CookieJarProviderWrapper";
    private final Lazy logger;

    /**
     * Lazy initializer that captures scope, qualifier and parameter function; invoke asks the
     * scope for the AmlClientDependency binding under that qualifier.
     */
    public static final class CookieJarProviderWrapper$clientDependency$2 extends Lambda implements Function0 {
        final Function0 $parameters;
        final Qualifier $qualifier;
        final Scope $scope;

        public CookieJarProviderWrapper$clientDependency$2(Scope scope, Qualifier qualifier, Function0 parameters) {
            // super(0) declares a lambda of arity zero, matching Function0.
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
     * Lazy initializer whose invoke fetches the TypedSupplier binding used as the fallback
     * cookie-jar supplier.
     */
    public static final class CookieJarProviderWrapper$cookieJarProvider$2 extends Lambda implements Function0 {
        final Function0 $parameters;
        final Qualifier $qualifier;
        final Scope $scope;

        public CookieJarProviderWrapper$cookieJarProvider$2(Scope scope, Qualifier qualifier, Function0 parameters) {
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
            return scope.get(Reflection.getOrCreateKotlinClass(TypedSupplier.class), qualifier, parameters);
        }
    }

    /**
     * Lazy initializer whose invoke fetches the KeyValueListener binding held as this class's
     * logger.
     */
    public static final class CookieJarProviderWrapper$logger$2 extends Lambda implements Function0 {
        final Function0 $parameters;
        final Qualifier $qualifier;
        final Scope $scope;

        public CookieJarProviderWrapper$logger$2(Scope scope, Qualifier qualifier, Function0 parameters) {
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

    public CookieJarProviderWrapper() {
        // The named qualifier selects one specific AmlClientDependency binding; the other two
        // lookups pass null and so take the unqualified binding for their type.
        StringQualifier named = QualifierKt.named("amlClientDependencyWrapper");
        final Scope rootScope = getKoin().getScopeRegistry().getRootScope();
        // Only the Lazy is created here; the lookup runs on first access, so a missing binding
        // surfaces then rather than during construction.
        this.clientDependency = LazyKt.lazy(new CookieJarProviderWrapper$clientDependency$2(rootScope, named, null));
        Scope rootScope2 = getKoin().getScopeRegistry().getRootScope();
        this.cookieJarProvider = LazyKt.lazy(new CookieJarProviderWrapper$cookieJarProvider$2(rootScope2, null, null));
        Scope rootScope3 = getKoin().getScopeRegistry().getRootScope();
        this.logger = LazyKt.lazy(new CookieJarProviderWrapper$logger$2(rootScope3, null, null));
    }

    /**
     * Returns the cached AmlClientDependency, running the Koin lookup on the first call only.
     */
    private final AmlClientDependency getClientDependency() {
        Lazy lazy = this.clientDependency;
        KProperty property = propertyRefs[0];
        return (AmlClientDependency) lazy.getValue();
    }

    private final TypedSupplier getCookieJarProvider() {
        Lazy lazy = this.cookieJarProvider;
        KProperty property = propertyRefs[1];
        return (TypedSupplier) lazy.getValue();
    }

    /**
     * The session supplier wins when present; when getSession returns null, the default
     * TypedSupplier is resolved and returned instead. getSession is called on every invocation, so
     * a session set later is picked up by the next call.
     */
    @Override // app.provider.CookieJarProviderHolder
    public TypedSupplier getProvider() {
        TypedSupplier session = getClientDependency().getSession();
        if (session == null) {
            session = getCookieJarProvider();
        }
        return session;
    }

    /**
     * Delegates to the KoinPropertyHost helper; every root-scope lookup in the constructor goes
     * through this.
     */
    @Override
    public Koin getKoin() {
        return KoinPropertyHost.KoinPropertyHelper.resolveKoin(this);
    }
}
