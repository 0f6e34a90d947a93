/*
 * Holds two dependencies taken lazily from the Koin root scope: an OidcTokenProviderDependencies
 * instance and the Scheduler named "schedulerIO". The constructor only wraps
 * LazyOidcNetworkDataSource and LazyScheduler in kotlin.Lazy, so nothing is resolved until a
 * delegate's value is read. After one successful read the value is cached, and under Lazy's
 * default synchronized mode concurrent first reads run the lookup only once.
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

public final class OidcDiscoveryDependencies implements KoinPropertyHost {

    private final Lazy oidcNetworkDataSource$delegate;
    private final Lazy scheduler$delegate;



    // Property references backing the lazily injected delegates.
    static final KProperty[] $$delegatedProperties = new KProperty[]{Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(OidcDiscoveryDependencies.class), "oidcNetworkDataSource", "getOidcNetworkDataSource()Lcom/pelvaro/authmanagerlite/oidc/impl/OIDCDiscoveryEndpointNetworkDataSource;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(OidcDiscoveryDependencies.class), "scheduler", "getScheduler()Lio/reactivex/Scheduler;"))};


    public OidcDiscoveryDependencies() {

        // getKoin() and its root scope must already be reachable here, even though the lookup
        // itself waits.
        this.oidcNetworkDataSource$delegate = LazyKt.lazy(new LazyOidcNetworkDataSource(getKoin().getScopeRegistry().getRootScope(), null, null));
        // The "schedulerIO" name is the only thing choosing which Scheduler definition is
        // returned.
        this.scheduler$delegate = LazyKt.lazy(new LazyScheduler(getKoin().getScopeRegistry().getRootScope(), QualifierKt.named("schedulerIO"), null));
    }

    @Override
    public Koin getKoin() {
        return KoinPropertyHost.KoinPropertyHelper.resolveKoin(this);
    }
}
