/*
 * Resolves an AuthRedirectHelper from a Koin scope when invoked: the constructor keeps the scope,
 * qualifier and parameter supplier, and invoke hands all three to Scope.get.
 * PrimaryLogoutDataSource wraps one in LazyKt.lazy, so the lookup waits for the first read of that
 * delegate.
 */
package app.auth.session;

import app.customtab.AuthRedirectHelper;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

public final class AuthWebViewSchemeProviderFactory extends Lambda<AuthRedirectHelper> implements Function0<AuthRedirectHelper> {
    // $FF: synthetic field
    final Scope $this_inject;
    // $FF: synthetic field
    final Qualifier $qualifier;
    // $FF: synthetic field
    final Function0 $parameters;

    public AuthWebViewSchemeProviderFactory(Scope $this_inject, Qualifier $qualifier, Function0 $parameters) {
        // Arity 0 matches Function0, whose invoke takes no arguments.
        super(0);
        this.$this_inject = $this_inject;
        this.$qualifier = $qualifier;
        this.$parameters = $parameters;
    }

    @Override
    public final AuthRedirectHelper invoke() {
        return (AuthRedirectHelper) this.$this_inject.get(Reflection.getOrCreateKotlinClass(AuthRedirectHelper.class), this.$qualifier, this.$parameters);
    }
}
