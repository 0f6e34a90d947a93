/*
 * Resolves a KeyValueListener from the Koin scope given at construction, for use as the
 * initializer of a kotlin lazy property. DSAuthNetworkDataSource uses the result for its onStarted
 * and onFailed log messages.
 */
package app.auth.session;

import app.jobs.KeyValueListener;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;
import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

public final class LoggerProvider extends Lambda implements Function0 {
    final Scope scope;
    final Qualifier qualifier;
    final Function0 parameters;

    public LoggerProvider(Scope scope, Qualifier qualifier, Function0 parameters) {
        super(0);
        this.scope = scope;
        this.qualifier = qualifier;
        this.parameters = parameters;
    }

    @Override
    public final Object invoke() {
        return scope.get(Reflection.getOrCreateKotlinClass(KeyValueListener.class), qualifier, parameters);
    }
}
