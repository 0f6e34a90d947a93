/*
 * Keeps an ApiClientFactory and a KeyValueListener logger, both resolved lazily from the Koin root
 * scope, along with a fixed log tag. The constructor wraps LazyNetworkTokenProvider and
 * LazyOidcLogger in kotlin.Lazy and uses a null qualifier for both, so Koin must hold unnamed
 * definitions of each type, and a missing one only surfaces when that delegate is first read.
 */
package app.auth.inject;

import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;

import kotlin.reflect.KProperty;

import org.koin.core.Koin;

import kotlin.Lazy;
import kotlin.LazyKt;

import app.di3.KoinPropertyHost;

public final class OidcTokenProviderDependencies implements KoinPropertyHost {

    private final Lazy networkTokenProvider$delegate;
    private final Lazy logger$delegate;

    /**
     * Set once to "OIDCNwDataSource" in the constructor.
     */
    private final String logTag;

    // Property references backing the lazily injected delegates.
    static final KProperty[] $$delegatedProperties = new KProperty[]{Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(OidcTokenProviderDependencies.class), "networkTokenProvider", "getNetworkTokenProvider()Lcom/pelvaro/authmanagerlite/network/AMLNetworkProvider;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(OidcTokenProviderDependencies.class), "logger", "getLogger()Lcom/pelvaro/authmanagerlite/common/contracts/ILogger;"))};

    public OidcTokenProviderDependencies() {
        this.logTag = "OIDCNwDataSource";
        // The root scope is fetched now, so Koin must be reachable at construction time.
        this.networkTokenProvider$delegate = LazyKt.lazy(new LazyNetworkTokenProvider(getKoin().getScopeRegistry().getRootScope(), null, null));
        this.logger$delegate = LazyKt.lazy(new LazyOidcLogger(getKoin().getScopeRegistry().getRootScope(), null, null));

    }

    @Override
    public Koin getKoin() {
        return KoinPropertyHost.KoinPropertyHelper.resolveKoin(this);
    }
}
