/*
 * Resolves a TokenProviderClient from a Koin scope on invoke, using the qualifier and parameter
 * supplier fixed at construction. PrimaryIpcDataSource wraps one in LazyKt.lazy with the root
 * scope and a null qualifier for its ssoUtils delegate.
 */
package app.auth.session;

import authmanager.provider.TokenProviderClient;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

public final class SsoUtilsFactory extends Lambda<TokenProviderClient> implements Function0<TokenProviderClient> {
    // $FF: synthetic field
    final Scope $this_inject;
    // $FF: synthetic field
    final Qualifier $qualifier;
    // $FF: synthetic field
    final Function0 $parameters;

    public SsoUtilsFactory(Scope $this_inject, Qualifier $qualifier, Function0 $parameters) {
        super(0);
        this.$this_inject = $this_inject;
        this.$qualifier = $qualifier;
        this.$parameters = $parameters;
    }

    @Override
    public final TokenProviderClient invoke() {
        // The cast matches the class used as the lookup key.
        return (TokenProviderClient) this.$this_inject.get(Reflection.getOrCreateKotlinClass(TokenProviderClient.class), this.$qualifier, this.$parameters);
    }
}
