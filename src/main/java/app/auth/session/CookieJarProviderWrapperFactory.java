/*
 * Resolves a CookieJarProviderHolder from a Koin scope on each invoke, using the qualifier and
 * parameter supplier fixed at construction. PrimaryLogoutDataSource keeps one inside a lazy
 * delegate, so the scope is queried only when that delegate is first read.
 */
package app.auth.session;

import app.provider.CookieJarProviderHolder;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

public final class CookieJarProviderWrapperFactory extends Lambda<CookieJarProviderHolder> implements Function0<CookieJarProviderHolder> {
    // $FF: synthetic field
    final Scope $this_inject;
    // $FF: synthetic field
    final Qualifier $qualifier;
    // $FF: synthetic field
    final Function0 $parameters;

    public CookieJarProviderWrapperFactory(Scope $this_inject, Qualifier $qualifier, Function0 $parameters) {
        super(0);
        this.$this_inject = $this_inject;
        this.$qualifier = $qualifier;
        this.$parameters = $parameters;
    }

    @Override
    public final CookieJarProviderHolder invoke() {
        // A null qualifier selects the unqualified definition, and a null supplier passes no
        // parameters to it.
        return (CookieJarProviderHolder) this.$this_inject.get(Reflection.getOrCreateKotlinClass(CookieJarProviderHolder.class), this.$qualifier, this.$parameters);
    }
}
