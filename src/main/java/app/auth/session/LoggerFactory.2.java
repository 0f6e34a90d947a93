package app.auth.session;

import app.jobs.KeyValueListener;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

/**
 * Deferred Koin lookup of KeyValueListener for use as a logger. Each instance captures its own
 * scope, qualifier and parameters.
 */
public final class LoggerFactory extends Lambda<KeyValueListener> implements Function0<KeyValueListener> {
    // $FF: synthetic field
    final Scope $this_inject;
    // $FF: synthetic field
    final Qualifier $qualifier;
    // $FF: synthetic field
    final Function0 $parameters;

    public LoggerFactory(Scope $this_inject, Qualifier $qualifier, Function0 $parameters) {
        super(0);
        this.$this_inject = $this_inject;
        this.$qualifier = $qualifier;
        this.$parameters = $parameters;
    }

    @Override
    public final KeyValueListener invoke() {
        // Called once per owning Lazy. Koin throws if no KeyValueListener definition is
        // registered.
        return (KeyValueListener) this.$this_inject.get(Reflection.getOrCreateKotlinClass(KeyValueListener.class), this.$qualifier, this.$parameters);
    }
}
