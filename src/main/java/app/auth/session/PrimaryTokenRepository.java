/*
 * Repository wiring for the primary token path. Its constructor builds seven Kotlin lazies, each
 * around a provider that captures Koin's root scope and an optional qualifier and performs its
 * lookup on first read. Four lookups are named: "primaryDbDataSourceName" for the token store,
 * "primaryTokenOidcNwkDataSourceName" and "primaryTokenIPCDataSourceName" for two
 * DSAuthPrimaryTokenDataSource definitions, and "primaryDBHelper" for the database helper. The
 * other three lookups use unqualified definitions. Construction resolves only the Koin instance
 * and its root scope, so missing registrations show up only when a lazy is read.
 */
package app.auth.session;

import app.oauth.OAuthTokenRepository;
import app.di3.KoinPropertyHost;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import org.koin.core.Koin;
import org.koin.core.qualifier.QualifierKt;
import org.koin.core.qualifier.StringQualifier;
import org.koin.core.scope.Scope;

/**
 * Implements KoinPropertyHost so the constructor can reach the root scope through getKoin.
 */
public final class PrimaryTokenRepository implements KoinPropertyHost, OAuthTokenRepository {
    private final String tag;
    /**
     * Resolved as KeyValueListener through PrimaryTokenLoggerProvider, with no qualifier.
     */
    private final Lazy logger;
    /**
     * Resolved as RefreshTokenRepository through PrimaryTokenOAuthRepositoryProvider, with no
     * qualifier.
     */
    private final Lazy oAuthTokenRepository;
    /**
     * Resolved under "primaryDbDataSourceName", the same name PrimaryTokenDataSource uses for
     * dbDataSourcePrimary.
     */
    private final Lazy tokenDbDataSource;
    /**
     * This field and ipcDataSource both resolve DSAuthPrimaryTokenDataSource, and only their
     * qualifiers keep them apart. Giving them the same name would make both lazies resolve one
     * definition.
     */
    private final Lazy oidcNetworkDataSource;
    private final Lazy ipcDataSource;
    /**
     * Resolved through PrimaryTokenDiscoveryRepositoryProvider, unqualified.
     */
    private final Lazy oidcDiscoveryEndpointRepository;
    /**
     * Resolved under "primaryDBHelper", shared with PrimaryOidcNwDataSource's helper lookup.
     */
    private final Lazy dbOperationHelper;

    /**
     * Calls getKoin seven times, once per lazy, and fetches the root scope anew each time.
     */
    public PrimaryTokenRepository() {
        this.tag = "PrimaryTokenRepository";
        Scope rootScope = this.getKoin().getScopeRegistry().getRootScope();
        Lazy lazy = LazyKt.lazy(new PrimaryTokenLoggerProvider(rootScope, null, null));
        this.logger = lazy;
        rootScope = this.getKoin().getScopeRegistry().getRootScope();
        lazy = LazyKt.lazy(new PrimaryTokenOAuthRepositoryProvider(rootScope, null, null));
        this.oAuthTokenRepository = lazy;
        StringQualifier qualifier = QualifierKt.named("primaryDbDataSourceName");
        rootScope = this.getKoin().getScopeRegistry().getRootScope();
        lazy = LazyKt.lazy(new PrimaryTokenDbDataSourceProvider(rootScope, qualifier, null));
        this.tokenDbDataSource = lazy;
        // The local qualifier is reassigned here and again later. Each earlier provider already
        // stored its own StringQualifier reference, so reassigning the local does not change what
        // the provider looks up.
        qualifier = QualifierKt.named("primaryTokenOidcNwkDataSourceName");
        rootScope = this.getKoin().getScopeRegistry().getRootScope();
        lazy = LazyKt.lazy(new PrimaryTokenOidcNwDataSourceProvider(rootScope, qualifier, null));
        this.oidcNetworkDataSource = lazy;
        qualifier = QualifierKt.named("primaryTokenIPCDataSourceName");
        rootScope = this.getKoin().getScopeRegistry().getRootScope();
        lazy = LazyKt.lazy(new PrimaryTokenIpcDataSourceProvider(rootScope, qualifier, null));
        this.ipcDataSource = lazy;
        // A null qualifier means the unqualified OIDCDiscoveryEndpointRepository definition is
        // used.
        rootScope = this.getKoin().getScopeRegistry().getRootScope();
        lazy = LazyKt.lazy(new PrimaryTokenDiscoveryRepositoryProvider(rootScope, null, null));
        this.oidcDiscoveryEndpointRepository = lazy;
        qualifier = QualifierKt.named("primaryDBHelper");
        rootScope = this.getKoin().getScopeRegistry().getRootScope();
        lazy = LazyKt.lazy(new PrimaryTokenDbHelperProvider(rootScope, qualifier, null));
        this.dbOperationHelper = lazy;
    }

    /**
     * Delegates to KoinPropertyHost.KoinPropertyHelper.resolveKoin. Every root-scope fetch in the
     * constructor passes through here.
     */
    @Override
    public Koin getKoin() {
        return KoinPropertyHost.KoinPropertyHelper.resolveKoin(this);
    }

    // Property references of the lazily injected properties, in declaration order.
    static final KProperty[] propertyDelegates = new KProperty[]{Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PrimaryTokenRepository.class), "logger", "getLogger()Lcom/pelvaro/authmanagerlite/common/contracts/ILogger;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PrimaryTokenRepository.class), "oAuthTokenRepository", "getOAuthTokenRepository()Lcom/pelvaro/authmanagerlite/oidc/impl/OAuthTokenRepository;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PrimaryTokenRepository.class), "tokenDbDataSource", "getTokenDbDataSource()Lcom/pelvaro/authmanagerlite/authtoken/contracts/IDSAuthSecondaryTokenDataSource;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PrimaryTokenRepository.class), "oidcNetworkDataSource", "getOidcNetworkDataSource()Lcom/pelvaro/authmanagerlite/authtoken/contracts/IDSAuthPrimaryTokenDataSource;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PrimaryTokenRepository.class), "ipcDataSource", "getIpcDataSource()Lcom/pelvaro/authmanagerlite/authtoken/contracts/IDSAuthPrimaryTokenDataSource;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PrimaryTokenRepository.class), "oidcDiscoveryEndpointRepository", "getOidcDiscoveryEndpointRepository()Lcom/pelvaro/authmanagerlite/oidc/impl/OIDCDiscoveryEndpointRepository;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PrimaryTokenRepository.class), "dbOperationHelper", "getDbOperationHelper()Lcom/pelvaro/authmanagerlite/authtoken/contracts/IDSAuthDbOperationHelper;"))};
}
