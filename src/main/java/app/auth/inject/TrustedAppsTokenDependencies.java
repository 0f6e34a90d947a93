/*
 * Implements TokenDependencies by supplying a database OAuthTokenSource and a
 * SaveTokenToTrustedAppsScheduler, both resolved lazily from the Koin root scope. The constructor
 * only wraps LazyTokenDbDataSource and LazyTrustedAppsHelper in kotlin.Lazy. The first call to
 * either getter runs its Koin lookup, and later calls return the cached instance.
 */
package app.auth.inject;

import token.OAuthTokenSource;
import token.TokenDependencies;

import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;

import kotlin.reflect.KProperty;

import org.koin.core.Koin;
import org.koin.core.qualifier.QualifierKt;

import kotlin.Lazy;
import kotlin.LazyKt;

import app.di3.KoinPropertyHost;

import authmanager.provider.SaveTokenToTrustedAppsScheduler;

public final class TrustedAppsTokenDependencies implements KoinPropertyHost, TokenDependencies {

    private final Lazy dbDataSource$delegate;
    private final Lazy saveTokenToTrustedAppsHelper$delegate;

    // Property references backing the lazily injected delegates.
    static final KProperty[] $$delegatedProperties = new KProperty[]{Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(TrustedAppsTokenDependencies.class), "dbDataSource", "getDbDataSource()Lcom/pelvaro/authmanagerlite/oidc/contracts/IOAuthTokenDataSource;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(TrustedAppsTokenDependencies.class), "saveTokenToTrustedAppsHelper", "getSaveTokenToTrustedAppsHelper()Lcom/pelvaro/authmanagerlite/sso/SaveTokenToTrustedAppsHelper;"))};

    public TrustedAppsTokenDependencies() {
        // Uses the same qualifier as RefreshTokenRepository's dbDataSource delegate, so both
        // classes look up one and the same definition.
        this.dbDataSource$delegate = LazyKt.lazy(new LazyTokenDbDataSource(getKoin().getScopeRegistry().getRootScope(), QualifierKt.named("oAuthTokenDbDataSourceName"), null));
        this.saveTokenToTrustedAppsHelper$delegate = LazyKt.lazy(new LazyTrustedAppsHelper(getKoin().getScopeRegistry().getRootScope(), null, null));

    }

    /**
     * Lazy.getValue runs LazyTokenDbDataSource.invoke on the first call, and under the default
     * synchronized mode other threads wait rather than run it again. If the lookup throws, nothing
     * is cached and the next call tries again; otherwise the stored Object is cast to
     * OAuthTokenSource.
     */
    public final OAuthTokenSource getDbDataSource() {
        return (OAuthTokenSource) this.dbDataSource$delegate.getValue();
    }

    /**
     * Follows the same first-call pattern as getDbDataSource, but here the lookup uses a null
     * qualifier.
     */
    public final SaveTokenToTrustedAppsScheduler getSaveTokenToTrustedAppsHelper() {
        return (SaveTokenToTrustedAppsScheduler) this.saveTokenToTrustedAppsHelper$delegate.getValue();
    }

    @Override
    public Koin getKoin() {
        return KoinPropertyHost.KoinPropertyHelper.resolveKoin(this);
    }
}
