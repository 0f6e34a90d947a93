/*
 * Supplies an OAuth token source built on TokenNetworkDataSourceBase, whose seven collaborators
 * are pulled lazily from the Koin root scope. The constructor wraps one lookup object per
 * dependency in a Kotlin Lazy. The network client factory, the OIDC database helper, the
 * authorize-parameter type, the discovery dependencies, a KeyValueListener and Gson are therefore
 * resolved only when first read. Each nested lookup captures a scope, a qualifier and parameters,
 * and asks the scope for one fixed type on invoke(). No lookup here passes a qualifier or
 * parameters, so each field gets the scope's default definition for its type.
 */
package app.auth.inject;

import token.OAuthTokenSource;
import app.network.ApiClientFactory;

import auth.challenge.OAuthParams;
import auth.token.network.TokenNetworkDataSourceBase;

import org.koin.core.component.KoinComponent;
import oidc.OidcDbOperationHelper;

import app.jobs.KeyValueListener;

import kotlin.jvm.functions.Function0;

import com.google.gson.Gson;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;
import kotlin.jvm.internal.PropertyReference1Impl;

import kotlin.reflect.KClass;
import kotlin.reflect.KProperty;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * getKoin() is not overridden here, so the constructor's root-scope lookups use whatever Koin
 * instance the inherited getKoin() returns.
 */
public final class OAuthTokenNetworkDataSource extends TokenNetworkDataSourceBase implements KoinComponent, OAuthTokenSource {

    private final String tag;
    /**
     * Holds the OAuth error code "invalid_grant", which a token endpoint returns when a grant or
     * refresh token is rejected. It is set once in the constructor.
     */
    private final String invalidGrantError;
    /**
     * Each Lazy below caches the first result of its lookup. Under LazyKt.lazy's synchronized
     * default, concurrent first reads still resolve only once.
     */
    private final Lazy networkProvider;
    private final Lazy logger;
    /**
     * dbOperationHelper and oidcDbHelper both request OidcDbOperationHelper with no qualifier, so
     * they resolve the same Koin definition. Whether that gives one shared instance depends on how
     * the definition is registered.
     */
    private final Lazy dbOperationHelper;
    private final Lazy oidcAuthorizeQueryParamParser;
    private final Lazy oidcDiscoveryEndpointRepository;
    private final Lazy oidcDbHelper;
    private final Lazy gson;

    /**
     * Seven property references, one per Lazy field in declaration order; the constructor does not
     * read them.
     */
    static final KProperty[] propertyDelegates2 = {
        Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(OAuthTokenNetworkDataSource.class), "networkProvider", "getNetworkProvider()Lcom/pelvaro/authmanagerlite/network/AMLNetworkProvider;")),
        Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(OAuthTokenNetworkDataSource.class), "logger", "getLogger()Lcom/pelvaro/authmanagerlite/common/contracts/ILogger;")),
        Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(OAuthTokenNetworkDataSource.class), "dbOperationHelper", "getDbOperationHelper()Lcom/pelvaro/authmanagerlite/oidc/contracts/IOIDCDbOperationHelper;")),
        Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(OAuthTokenNetworkDataSource.class), "oidcAuthorizeQueryParamParser", "getOidcAuthorizeQueryParamParser()Lcom/pelvaro/authmanagerlite/data/parser/OIDCAuthorizeQueryParamsParser;")),
        Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(OAuthTokenNetworkDataSource.class), "oidcDiscoveryEndpointRepository", "getOidcDiscoveryEndpointRepository()Lcom/pelvaro/authmanagerlite/oidc/impl/OIDCDiscoveryEndpointRepository;")),
        Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(OAuthTokenNetworkDataSource.class), "oidcDbHelper", "getOidcDbHelper()Lcom/pelvaro/authmanagerlite/oidc/contracts/IOIDCDbOperationHelper;")),
        Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(OAuthTokenNetworkDataSource.class), "gson", "getGson()Lcom/google/gson/Gson;"))
    };

    public OAuthTokenNetworkDataSource() {
        this.tag = "OAuthTokenNetworkDataSource";
        this.invalidGrantError = "invalid_grant";
        // Calls getKoin() during construction, so Koin must be started before this object is
        // created, although each dependency waits for its first read.
        Scope scope = getKoin().getScopeRegistry().getRootScope();
        this.networkProvider = LazyKt.lazy(new NetworkProviderLookup(scope, null, null));
        Scope scope2 = getKoin().getScopeRegistry().getRootScope();
        this.logger = LazyKt.lazy(new LoggerLookup(scope2, null, null));
        Scope scope3 = getKoin().getScopeRegistry().getRootScope();
        this.dbOperationHelper = LazyKt.lazy(new DbHelperLookup(scope3, null, null));
        Scope scope4 = getKoin().getScopeRegistry().getRootScope();
        this.oidcAuthorizeQueryParamParser = LazyKt.lazy(new AuthorizeParserLookup(scope4, null, null));
        Scope scope5 = getKoin().getScopeRegistry().getRootScope();
        this.oidcDiscoveryEndpointRepository = LazyKt.lazy(new DiscoveryRepositoryLookup(scope5, null, null));
        Scope scope6 = getKoin().getScopeRegistry().getRootScope();
        this.oidcDbHelper = LazyKt.lazy(new OidcDbHelperLookup(scope6, null, null));
        Scope scope7 = getKoin().getScopeRegistry().getRootScope();
        this.gson = LazyKt.lazy(new GsonLookup(scope7, null, null));
    }

    /**
     * Resolves ApiClientFactory for the networkProvider field. The captured qualifier and
     * parameters are passed straight to Scope.get.
     */
    static final class NetworkProviderLookup extends Lambda implements Function0 {
        final Scope scope;
        final Qualifier qualifier;
        final Function0 parameters;

        public NetworkProviderLookup(Scope scope, Qualifier qualifier, Function0 parameters) {
            super(0);
            this.scope = scope;
            this.qualifier = qualifier;
            this.parameters = parameters;
        }

        /**
         * Runs only when the owning Lazy is first read. If the scope has no definition for the
         * KClass, Scope.get throws here, and the read of the field fails with it.
         */
        @Override
        public final Object invoke() {
            Scope scope = this.scope;
            Qualifier qualifier = this.qualifier;
            Function0 parameters = this.parameters;
            KClass reference = Reflection.getOrCreateKotlinClass(ApiClientFactory.class);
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
     * Resolves OidcDbOperationHelper for dbOperationHelper. Its body is the same as
     * OidcDbHelperLookup's, but each field keeps its own lookup object.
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

    /**
     * Resolves OAuthParams for the oidcAuthorizeQueryParamParser field.
     */
    static final class AuthorizeParserLookup extends Lambda implements Function0 {
        final Scope scope;
        final Qualifier qualifier;
        final Function0 parameters;

        public AuthorizeParserLookup(Scope scope, Qualifier qualifier, Function0 parameters) {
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
            KClass reference = Reflection.getOrCreateKotlinClass(OAuthParams.class);
            return scope.get(reference, qualifier, parameters);
        }
    }

    /**
     * Resolves OidcDiscoveryDependencies for the oidcDiscoveryEndpointRepository field. The type
     * is fixed in invoke() and does not come from the field name.
     */
    static final class DiscoveryRepositoryLookup extends Lambda implements Function0 {
        final Scope scope;
        final Qualifier qualifier;
        final Function0 parameters;

        public DiscoveryRepositoryLookup(Scope scope, Qualifier qualifier, Function0 parameters) {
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
            KClass reference = Reflection.getOrCreateKotlinClass(OidcDiscoveryDependencies.class);
            return scope.get(reference, qualifier, parameters);
        }
    }

    /**
     * Resolves OidcDbOperationHelper for oidcDbHelper, the second field backed by that type.
     */
    static final class OidcDbHelperLookup extends Lambda implements Function0 {
        final Scope scope;
        final Qualifier qualifier;
        final Function0 parameters;

        public OidcDbHelperLookup(Scope scope, Qualifier qualifier, Function0 parameters) {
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

    /**
     * Resolves Gson for the gson field. It shares its name with the GsonLookup in
     * AccessTokenDataSource, but each is nested in its own outer class, so they do not clash.
     */
    static final class GsonLookup extends Lambda implements Function0 {
        final Scope scope;
        final Qualifier qualifier;
        final Function0 parameters;

        public GsonLookup(Scope scope, Qualifier qualifier, Function0 parameters) {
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
            KClass reference = Reflection.getOrCreateKotlinClass(Gson.class);
            return scope.get(reference, qualifier, parameters);
        }
    }
}
