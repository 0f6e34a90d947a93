package app.auth.session;

import app.jobs.KeyValueListener;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

/**
 * Initializer for PrimaryOidcNwDataSource's logger. It holds the lookup arguments so that
 * resolving KeyValueListener waits until first access.
 */
public final class PrimaryOidcNwLoggerProvider extends Lambda implements Function0 {
    final Scope capturedScope;
    final Qualifier capturedQualifier;
    final Function0 capturedParameters;

    public PrimaryOidcNwLoggerProvider(Scope scope, Qualifier qualifier, Function0 parameters) {
        super(0);
        this.capturedScope = scope;
        this.capturedQualifier = qualifier;
        this.capturedParameters = parameters;
    }

    @Override
    public final Object invoke() {
        Scope $this$inject$iv = this.capturedScope;
        Qualifier qualifier$iv = this.capturedQualifier;
        Function0 parameters$iv = this.capturedParameters;
        // The owner passes a null qualifier and null parameters, so the unqualified KeyValueListener
        // definition is used.
        return $this$inject$iv.get(Reflection.getOrCreateKotlinClass(KeyValueListener.class), qualifier$iv, parameters$iv);
    }
}
