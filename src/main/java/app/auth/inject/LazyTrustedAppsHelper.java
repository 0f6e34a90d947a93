/*
 * Deferred Koin lookup of a SaveTokenToTrustedAppsScheduler, which TrustedAppsTokenDependencies
 * holds behind kotlin.Lazy and reads through getSaveTokenToTrustedAppsHelper.
 */
package app.auth.inject;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import authmanager.provider.SaveTokenToTrustedAppsScheduler;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

// Resolves the trusted-apps token helper from the Koin scope when the delegate is first read.
public final class LazyTrustedAppsHelper extends Lambda implements Function0 {
    final Scope $this_lazyInject;
    final Qualifier $qualifier;
    /**
     * TrustedAppsTokenDependencies passes null here, so no injection parameters are given.
     */
    final Function0 $parameters;

    public LazyTrustedAppsHelper(Scope scope, Qualifier qualifier, Function0 parameters) {
        super(0);
        this.$this_lazyInject = scope;
        this.$qualifier = qualifier;
        this.$parameters = parameters;
    }

    @Override
    public final Object invoke() {
        // A null qualifier selects the unnamed definition; the Object result is cast by
        // getSaveTokenToTrustedAppsHelper.
        return this.$this_lazyInject.get(Reflection.getOrCreateKotlinClass(SaveTokenToTrustedAppsScheduler.class), this.$qualifier, this.$parameters);
    }
}
