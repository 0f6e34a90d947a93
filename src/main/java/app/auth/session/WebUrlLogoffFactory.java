/*
 * Resolves a WebLogout from a Koin scope on invoke, passing the qualifier and parameter supplier
 * captured at construction. PrimaryLogoutDataSource reads the result through getWebUrlLogoff,
 * which triggers this lookup the first time a non-empty logoff URL arrives.
 */
package app.auth.session;

import app.logout.WebLogout;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

public final class WebUrlLogoffFactory extends Lambda<WebLogout> implements Function0<WebLogout> {
    // $FF: synthetic field
    final Scope $this_inject;
    // $FF: synthetic field
    final Qualifier $qualifier;
    // $FF: synthetic field
    final Function0 $parameters;

    public WebUrlLogoffFactory(Scope $this_inject, Qualifier $qualifier, Function0 $parameters) {
        super(0);
        this.$this_inject = $this_inject;
        this.$qualifier = $qualifier;
        this.$parameters = $parameters;
    }

    @Override
    public final WebLogout invoke() {
        return (WebLogout) this.$this_inject.get(Reflection.getOrCreateKotlinClass(WebLogout.class), this.$qualifier, this.$parameters);
    }
}
