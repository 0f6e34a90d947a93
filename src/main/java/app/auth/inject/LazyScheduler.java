/*
 * Deferred Koin lookup of an RxJava Scheduler; OidcDiscoveryDependencies builds it with the
 * qualifier named("schedulerIO").
 */
package app.auth.inject;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

import io.reactivex.Scheduler;

// Resolves the IO scheduler from the Koin scope when the delegate is first read.
public final class LazyScheduler extends Lambda implements Function0 {
    final Scope $this_lazyInject;
    final Qualifier $qualifier;
    final Function0 $parameters;

    /**
     * Only stores its arguments, so building it never touches Koin.
     */
    public LazyScheduler(Scope scope, Qualifier qualifier, Function0 parameters) {
        super(0);
        this.$this_lazyInject = scope;
        this.$qualifier = qualifier;
        this.$parameters = parameters;
    }

    @Override
    public final Object invoke() {
        // The qualifier decides which registered Scheduler comes back; with named("schedulerIO")
        // only the definition under that name matches.
        return this.$this_lazyInject.get(Reflection.getOrCreateKotlinClass(Scheduler.class), this.$qualifier, this.$parameters);
    }
}
