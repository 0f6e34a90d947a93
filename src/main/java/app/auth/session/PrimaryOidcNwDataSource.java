/*
 * Token data source for the OIDC network path whose one data operation, saveToken, rejects every
 * call. The constructor wires six collaborators as Kotlin lazies, each backed by a provider that
 * captures the root scope and an optional qualifier, and one dependency, AmlClientDependency, is
 * fetched eagerly. Two lookups use named qualifiers: "primaryDBHelper" for the database helper and
 * "amlClientDependencyWrapper" for the eager dependency. All other lookups take the unqualified
 * definition. Every Koin access goes through getKoin.
 */
package app.auth.session;

import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse;

import datasource.DSAuthPrimaryTokenDataSource;
import app.di3.AmlClientDependency;
import app.di3.KoinPropertyHost;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import org.koin.core.Koin;
import org.koin.core.qualifier.QualifierKt;
import org.koin.core.qualifier.StringQualifier;
import org.koin.core.scope.Scope;

/**
 * Implementing DSAuthPrimaryTokenDataSource means callers holding that interface reach saveToken
 * here.
 */
public final class PrimaryOidcNwDataSource implements KoinPropertyHost, DSAuthPrimaryTokenDataSource {
    private final String tag;
    /**
     * Each Lazy holds its provider until the first getValue, so constructing this class does not
     * need those six definitions to be registered yet.
     */
    private final Lazy logger;
    private final Lazy dbOperationHelper;
    private final Lazy dsAuthUtils;
    private final Lazy destroyTokensUtils;
    private final Lazy networkTokenProvider;
    private final Lazy saveTokenToTrustedAppsHelper;
    /**
     * Unlike the lazies, this field is resolved inside the constructor, so a missing definition
     * for its qualifier makes construction itself throw.
     */
    private final AmlClientDependency amlClientDependencyWrapper;

    public PrimaryOidcNwDataSource() {
        this.tag = "PrimaryOidcNwDataSource";
        // Each provider keeps the root scope reference taken here, so later resolution happens in
        // that scope rather than in whatever getKoin returns at read time.
        Scope rootScope = this.getKoin().getScopeRegistry().getRootScope();
        Lazy lazy = LazyKt.lazy(new PrimaryOidcNwLoggerProvider(rootScope, null, null));
        this.logger = lazy;
        // This name picks the "primaryDBHelper" definition of DbHelperContract, the same name
        // PrimaryTokenRepository uses for its dbOperationHelper.
        StringQualifier qualifier = QualifierKt.named("primaryDBHelper");
        rootScope = this.getKoin().getScopeRegistry().getRootScope();
        lazy = LazyKt.lazy(new PrimaryOidcNwDbHelperProvider(rootScope, qualifier, null));
        this.dbOperationHelper = lazy;
        rootScope = this.getKoin().getScopeRegistry().getRootScope();
        lazy = LazyKt.lazy(new PrimaryOidcNwDsAuthUtilsProvider(rootScope, null, null));
        this.dsAuthUtils = lazy;
        rootScope = this.getKoin().getScopeRegistry().getRootScope();
        lazy = LazyKt.lazy(new PrimaryOidcNwDestroyTokensProvider(rootScope, null, null));
        this.destroyTokensUtils = lazy;
        rootScope = this.getKoin().getScopeRegistry().getRootScope();
        lazy = LazyKt.lazy(new PrimaryOidcNwNetworkProviderProvider(rootScope, null, null));
        this.networkTokenProvider = lazy;
        rootScope = this.getKoin().getScopeRegistry().getRootScope();
        lazy = LazyKt.lazy(new PrimaryOidcNwSaveTokenHelperProvider(rootScope, null, null));
        this.saveTokenToTrustedAppsHelper = lazy;
        // The eager lookup runs last. If it throws, all six lazies already exist but none has
        // resolved anything.
        StringQualifier wrapperQualifier = QualifierKt.named("amlClientDependencyWrapper");
        this.amlClientDependencyWrapper = (AmlClientDependency)this.getKoin().getScopeRegistry().getRootScope().get(Reflection.getOrCreateKotlinClass(AmlClientDependency.class), wrapperQualifier, null);
    }

    @Override
    public boolean saveToken(RequestTokenResponse requestTokenResponse, String storeUrl) {
        // Both arguments are null-checked before the throw, so a null argument fails with the
        // Kotlin null-check exception naming that parameter instead of
        // UnsupportedOperationException.
        Intrinsics.checkNotNullParameter(requestTokenResponse, "requestTokenResponse");
        Intrinsics.checkNotNullParameter(storeUrl, "storeUrl");
        // Saving is not supported by this data source.
        throw new UnsupportedOperationException();
    }

    /**
     * Delegates to KoinPropertyHost.KoinPropertyHelper.resolveKoin. The constructor calls it seven
     * times, once per lookup.
     */
    @Override
    public Koin getKoin() {
        return KoinPropertyHost.KoinPropertyHelper.resolveKoin(this);
    }

    // Property references of the lazily injected properties, in declaration order.
    static final KProperty[] propertyDelegates = new KProperty[]{Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PrimaryOidcNwDataSource.class), "logger", "getLogger()Lcom/pelvaro/authmanagerlite/common/contracts/ILogger;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PrimaryOidcNwDataSource.class), "dbOperationHelper", "getDbOperationHelper()Lcom/pelvaro/authmanagerlite/authtoken/contracts/IDSAuthDbOperationHelper;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PrimaryOidcNwDataSource.class), "dsAuthUtils", "getDsAuthUtils()Lcom/pelvaro/authmanagerlite/authtoken/DSAuthUtils;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PrimaryOidcNwDataSource.class), "destroyTokensUtils", "getDestroyTokensUtils()Lcom/pelvaro/authmanagerlite/authtoken/contracts/IDestroyTokensUtils;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PrimaryOidcNwDataSource.class), "networkTokenProvider", "getNetworkTokenProvider()Lcom/pelvaro/authmanagerlite/network/AMLNetworkProvider;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PrimaryOidcNwDataSource.class), "saveTokenToTrustedAppsHelper", "getSaveTokenToTrustedAppsHelper()Lcom/pelvaro/authmanagerlite/sso/SaveTokenToTrustedAppsHelper;"))};
}
