/*
 * Resolves an ApiClientFactory from a Koin scope when invoked, passing along the qualifier and
 * parameter supplier stored by the constructor. PrimaryLogoutDataSource wraps it in LazyKt.lazy
 * with the root scope and with null qualifier and parameters.
 */
package app.auth.session;

import app.network.ApiClientFactory;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

public final class NetworkTokenProviderFactory extends Lambda<ApiClientFactory> implements Function0<ApiClientFactory> {
    // $FF: synthetic field
    final Scope $this_inject;
    // $FF: synthetic field
    final Qualifier $qualifier;
    // $FF: synthetic field
    final Function0 $parameters;

    public NetworkTokenProviderFactory(Scope $this_inject, Qualifier $qualifier, Function0 $parameters) {
        super(0);
        this.$this_inject = $this_inject;
        this.$qualifier = $qualifier;
        this.$parameters = $parameters;
    }

    @Override
    public final ApiClientFactory invoke() {
        // The result is cast to ApiClientFactory, the same class passed as the lookup key.
        return (ApiClientFactory) this.$this_inject.get(Reflection.getOrCreateKotlinClass(ApiClientFactory.class), this.$qualifier, this.$parameters);
    }
}
