/*
 * Provides an OAuthTokenSource that lazily pulls five collaborators from the Koin root scope:
 * certificate-hash utilities, a KeyValueListener, a TokenProviderClient, the Android Context and
 * the OIDC database helper. The constructor only builds Lazy wrappers around lookup objects, so
 * each dependency is resolved on its first read and then cached. The Koin instance comes from the
 * KoinPropertyHost helper through the overridden getKoin(), which the constructor already calls.
 * Every lookup passes a null qualifier and null parameters, so each field gets the scope's default
 * definition.
 */
package app.auth.inject;

import token.OAuthTokenSource;
import android.content.Context;

import app.di3.KoinPropertyHost;
import app.jobs.KeyValueListener;

import authmanager.provider.CertHashUtils;
import authmanager.provider.TokenProviderClient;

import org.koin.core.component.KoinComponent;
import oidc.OidcDbOperationHelper;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;
import kotlin.jvm.internal.PropertyReference1Impl;

import kotlin.reflect.KClass;
import kotlin.reflect.KProperty;

import org.koin.core.Koin;
import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class OidcPrimaryIpcDataSource implements KoinPropertyHost, KoinComponent, OAuthTokenSource {

    private final String tag;
    /**
     * Each Lazy below keeps its lookup until first read, then returns the cached object.
     * Synchronized mode makes concurrent first reads resolve once.
     */
    private final Lazy trustedAppsProvider;
    private final Lazy logger;
    private final Lazy ssoUtils;
    private final Lazy context;
    private final Lazy dbOperationHelper;

    /**
     * Five property references, one per Lazy field in declaration order; the constructor does not
     * read them.
     */
    static final KProperty[] propertyDelegates = {
        Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(OidcPrimaryIpcDataSource.class), "trustedAppsProvider", "getTrustedAppsProvider()Lcom/pelvaro/authmanagerlite/sso/TrustedAppsProvider;")),
        Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(OidcPrimaryIpcDataSource.class), "logger", "getLogger()Lcom/pelvaro/authmanagerlite/common/contracts/ILogger;")),
        Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(OidcPrimaryIpcDataSource.class), "ssoUtils", "getSsoUtils()Lcom/pelvaro/authmanagerlite/sso/SSOUtils;")),
        Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(OidcPrimaryIpcDataSource.class), "context", "getContext()Landroid/content/Context;")),
        Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(OidcPrimaryIpcDataSource.class), "dbOperationHelper", "getDbOperationHelper()Lcom/pelvaro/authmanagerlite/oidc/contracts/IOIDCDbOperationHelper;"))
    };

    public OidcPrimaryIpcDataSource() {
        this.tag = "OIDCPrimaryIPCDataSource";
        // getKoin() runs here during construction, so the helper behind it must already find a
        // Koin instance, even though no dependency is fetched yet.
        Scope scope = getKoin().getScopeRegistry().getRootScope();
        this.trustedAppsProvider = LazyKt.lazy(new TrustedAppsLookup(scope, null, null));
        Scope scope2 = getKoin().getScopeRegistry().getRootScope();
        this.logger = LazyKt.lazy(new LoggerLookup(scope2, null, null));
        Scope scope3 = getKoin().getScopeRegistry().getRootScope();
        this.ssoUtils = LazyKt.lazy(new SsoUtilsLookup(scope3, null, null));
        Scope scope4 = getKoin().getScopeRegistry().getRootScope();
        this.context = LazyKt.lazy(new ContextLookup(scope4, null, null));
        Scope scope5 = getKoin().getScopeRegistry().getRootScope();
        this.dbOperationHelper = LazyKt.lazy(new DbHelperLookup(scope5, null, null));
    }

    /**
     * Overrides the KoinComponent lookup and routes it through the KoinPropertyHost helper, so all
     * five root-scope lookups use that helper's Koin instance.
     */
    @Override
    public Koin getKoin() {
        return KoinPropertyHost.KoinPropertyHelper.resolveKoin(this);
    }

    /**
     * Resolves CertHashUtils for the trustedAppsProvider field. The requested type is fixed in
     * invoke(), not taken from the field name.
     */
    static final class TrustedAppsLookup extends Lambda implements Function0 {
        final Scope scope;
        final Qualifier qualifier;
        final Function0 parameters;

        public TrustedAppsLookup(Scope scope, Qualifier qualifier, Function0 parameters) {
            super(0);
            this.scope = scope;
            this.qualifier = qualifier;
            this.parameters = parameters;
        }

        /**
         * Invoked by the owning Lazy on first read. Scope.get throws if no definition matches, so
         * a missing registration fails at that read, not at construction.
         */
        @Override
        public final Object invoke() {
            Scope scope = this.scope;
            Qualifier qualifier = this.qualifier;
            Function0 parameters = this.parameters;
            KClass reference = Reflection.getOrCreateKotlinClass(CertHashUtils.class);
            return scope.get(reference, qualifier, parameters);
        }
    }

    /**
     * Resolves KeyValueListener for the logger field.
     */
    static final class LoggerLookup extends Lambda implements Function0 {
        final Scope scope;
        final Qualifier qualifier;
        final Function0 parameters;

        public LoggerLookup(Scope scope, Qualifier qualifier, Function0 parameters) {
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
            KClass reference = Reflection.getOrCreateKotlinClass(KeyValueListener.class);
            return scope.get(reference, qualifier, parameters);
        }
    }

    /**
     * Resolves TokenProviderClient for the ssoUtils field.
     */
    static final class SsoUtilsLookup extends Lambda implements Function0 {
        final Scope scope;
        final Qualifier qualifier;
        final Function0 parameters;

        public SsoUtilsLookup(Scope scope, Qualifier qualifier, Function0 parameters) {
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
            KClass reference = Reflection.getOrCreateKotlinClass(TokenProviderClient.class);
            return scope.get(reference, qualifier, parameters);
        }
    }

    /**
     * Resolves the Android Context from the captured scope, with no qualifier.
     */
    static final class ContextLookup extends Lambda implements Function0 {
        final Scope scope;
        final Qualifier qualifier;
        final Function0 parameters;

        public ContextLookup(Scope scope, Qualifier qualifier, Function0 parameters) {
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
            KClass reference = Reflection.getOrCreateKotlinClass(Context.class);
            return scope.get(reference, qualifier, parameters);
        }
    }

    /**
     * Resolves OidcDbOperationHelper for the dbOperationHelper field.
     */
    static final class DbHelperLookup extends Lambda implements Function0 {
        final Scope scope;
        final Qualifier qualifier;
        final Function0 parameters;

        public DbHelperLookup(Scope scope, Qualifier qualifier, Function0 parameters) {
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
            KClass reference = Reflection.getOrCreateKotlinClass(OidcDbOperationHelper.class);
            return scope.get(reference, qualifier, parameters);
        }
    }
}
