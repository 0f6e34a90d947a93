/*
 * Resolves a SaveTokenToTrustedAppsScheduler from a Koin scope when invoked, with the qualifier
 * and parameter supplier kept from the constructor. PrimaryLogoutDataSource creates one with the
 * root scope and null for both, inside LazyKt.lazy, so the lookup is deferred to first read.
 */
package app.auth.session;

import authmanager.provider.SaveTokenToTrustedAppsScheduler;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

public final class SaveTokenToTrustedAppsHelperFactory extends Lambda<SaveTokenToTrustedAppsScheduler> implements Function0<SaveTokenToTrustedAppsScheduler> {
    // $FF: synthetic field
    final Scope $this_inject;
    // $FF: synthetic field
    final Qualifier $qualifier;
    // $FF: synthetic field
    final Function0 $parameters;

    public SaveTokenToTrustedAppsHelperFactory(Scope $this_inject, Qualifier $qualifier, Function0 $parameters) {
        // Arity 0 matches Function0, whose invoke takes no arguments.
        super(0);
        this.$this_inject = $this_inject;
        this.$qualifier = $qualifier;
        this.$parameters = $parameters;
    }

    @Override
    public final SaveTokenToTrustedAppsScheduler invoke() {
        return (SaveTokenToTrustedAppsScheduler) this.$this_inject.get(Reflection.getOrCreateKotlinClass(SaveTokenToTrustedAppsScheduler.class), this.$qualifier, this.$parameters);
    }
}
