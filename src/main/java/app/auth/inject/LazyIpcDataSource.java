/*
 * Zero-argument function held by a kotlin.Lazy; it stores a Koin scope, qualifier and parameter
 * supplier until the first read calls invoke.
 */
package app.auth.inject;

import token.OAuthTokenSource;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

// Resolves the IPC token data source from the Koin scope when the delegate is first read.
public final class LazyIpcDataSource extends Lambda implements Function0 {
    final Scope $this_lazyInject;
    final Qualifier $qualifier;
    final Function0 $parameters;

    /**
     * super(0) declares arity zero, which matches Function0.
     */
    public LazyIpcDataSource(Scope scope, Qualifier qualifier, Function0 parameters) {
        super(0);
        this.$this_lazyInject = scope;
        this.$qualifier = qualifier;
        this.$parameters = parameters;
    }

    @Override
    public final Object invoke() {
        // The network and database sources share this type, so the
        // named("oAuthTokenIPCDataSourceName") qualifier from RefreshTokenRepository is what
        // selects the IPC instance.
        return this.$this_lazyInject.get(Reflection.getOrCreateKotlinClass(OAuthTokenSource.class), this.$qualifier, this.$parameters);
    }
}
