/*
 * Resolves a TokenRequestFactory from a Koin scope each time invoke runs, passing the qualifier
 * and parameter supplier given to the constructor. PrimaryLogoutDataSource passes null for both,
 * so the unqualified definition is looked up with no parameters.
 */
package app.auth.session;

import auth.token.network.TokenRequestFactory;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

public final class DsAuthUtilFactory extends Lambda<TokenRequestFactory> implements Function0<TokenRequestFactory> {
    // $FF: synthetic field
    final Scope $this_inject;
    // $FF: synthetic field
    final Qualifier $qualifier;
    // $FF: synthetic field
    final Function0 $parameters;

    public DsAuthUtilFactory(Scope $this_inject, Qualifier $qualifier, Function0 $parameters) {
        super(0);
        this.$this_inject = $this_inject;
        this.$qualifier = $qualifier;
        this.$parameters = $parameters;
    }

    @Override
    public final TokenRequestFactory invoke() {
        // Each call repeats the scope lookup; keeping the result is left to the lazy wrapper that
        // holds this object.
        return (TokenRequestFactory) this.$this_inject.get(Reflection.getOrCreateKotlinClass(TokenRequestFactory.class), this.$qualifier, this.$parameters);
    }
}
