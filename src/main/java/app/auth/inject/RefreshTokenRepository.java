/*
 * Gathers a KeyValueListener logger, three OAuthTokenSource instances and an AmlClientDependency
 * from the Koin root scope. The three sources have the same type and are told apart only by their
 * named qualifiers for network, database and IPC. The constructor wraps each lookup in
 * kotlin.Lazy, so creating the repository resolves nothing; each lookup runs on its delegate's
 * first read, and a definition missing from Koin surfaces then rather than at construction.
 */
package app.auth.inject;

import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;

import kotlin.reflect.KProperty;

import org.koin.core.Koin;
import org.koin.core.qualifier.QualifierKt;

import kotlin.Lazy;
import kotlin.LazyKt;

import app.di3.KoinPropertyHost;

public final class RefreshTokenRepository implements KoinPropertyHost {

    private final Lazy logger$delegate;
    /**
     * Set once to "RefreshTokenRepository" in the constructor.
     */
    private final String logTag;
    /**
     * networkDataSource, dbDataSource and ipcDataSource all hold OAuthTokenSource, so swapping
     * qualifiers between them would hand a reader the wrong source without any type error.
     */
    private final Lazy networkDataSource$delegate;
    private final Lazy dbDataSource$delegate;
    private final Lazy ipcDataSource$delegate;
    private final Lazy amClientDependency$delegate;

    // Property references backing the lazily injected delegates.
    static final KProperty[] $$delegatedProperties = new KProperty[]{Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(RefreshTokenRepository.class), "logger", "getLogger()Lcom/pelvaro/authmanagerlite/common/contracts/ILogger;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(RefreshTokenRepository.class), "networkDataSource", "getNetworkDataSource()Lcom/pelvaro/authmanagerlite/oidc/contracts/IOAuthTokenDataSource;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(RefreshTokenRepository.class), "dbDataSource", "getDbDataSource()Lcom/pelvaro/authmanagerlite/oidc/contracts/IOAuthTokenDataSource;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(RefreshTokenRepository.class), "ipcDataSource", "getIpcDataSource()Lcom/pelvaro/authmanagerlite/oidc/contracts/IOAuthTokenDataSource;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(RefreshTokenRepository.class), "amClientDependency", "getAmClientDependency()Lcom/pelvaro/authmanagerlite/IAMLClientDependency;"))};

    public RefreshTokenRepository() {

        // The order of these assignments carries no dependency, because none of the wrapped
        // functions runs during construction.
        this.logTag = "RefreshTokenRepository";
        this.logger$delegate = LazyKt.lazy(new LazyRefreshLogger(getKoin().getScopeRegistry().getRootScope(), null, null));
        // Koin matches type plus name, so this string must equal the name used where the network
        // source was registered.
        this.networkDataSource$delegate = LazyKt.lazy(new LazyNetworkDataSource(getKoin().getScopeRegistry().getRootScope(), QualifierKt.named("oAuthTokenNetworkDataSourceName"), null));
        this.dbDataSource$delegate = LazyKt.lazy(new LazyDbDataSource(getKoin().getScopeRegistry().getRootScope(), QualifierKt.named("oAuthTokenDbDataSourceName"), null));
        this.ipcDataSource$delegate = LazyKt.lazy(new LazyIpcDataSource(getKoin().getScopeRegistry().getRootScope(), QualifierKt.named("oAuthTokenIPCDataSourceName"), null));
        // The "amlClientDependencyWrapper" name picks which AmlClientDependency definition the
        // lookup returns.
        this.amClientDependency$delegate = LazyKt.lazy(new LazyAmClientDependency(getKoin().getScopeRegistry().getRootScope(), QualifierKt.named("amlClientDependencyWrapper"), null));

    }

    @Override
    public Koin getKoin() {
        return KoinPropertyHost.KoinPropertyHelper.resolveKoin(this);
    }
}
