package app.network;

import app.jobs.ILogger;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.core.parameter.DefinitionParameters;
import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

/**
 * Supplies ILogger from the given Koin scope when a Lazy first invokes it. Null qualifier and
 * parameters select the unqualified definition.
 */
public final class LoggerProvider extends Lambda implements Function0<ILogger> {
    public LoggerProvider(Scope scope, Qualifier qualifier, Function0<DefinitionParameters> function0) {
        super(0);
        this.scope = scope;
        this.qualifier = qualifier;
        this.parameters = function0;
    }

    @Override
    public final ILogger invoke() {
        Scope scope = this.scope;
        Qualifier qualifier = this.qualifier;
        Function0<DefinitionParameters> function0 = this.parameters;
        // If no definition exists, Koin throws here on first use of the logger, not at
        // construction.
        return scope.get(Reflection.getOrCreateKotlinClass(ILogger.class), qualifier, function0);
    }

    final Scope scope;

    final Qualifier qualifier;

    final Function0<DefinitionParameters> parameters;
}
