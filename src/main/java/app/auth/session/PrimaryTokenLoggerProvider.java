/*
 * Zero-argument function that resolves KeyValueListener from the scope, qualifier and parameter
 * supplier passed in. PrimaryTokenRepository supplies the root scope with null qualifier and null
 * parameters for its logger lazy.
 */
package app.auth.session;

import app.jobs.KeyValueListener;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

/**
 * Initializer for PrimaryTokenRepository's logger. The KeyValueListener lookup runs on first access instead
 * of in the constructor.
 */
public final class PrimaryTokenLoggerProvider extends Lambda implements Function0 {
    final Scope capturedScope;
    final Qualifier capturedQualifier;
    final Function0 capturedParameters;

    public PrimaryTokenLoggerProvider(Scope scope, Qualifier qualifier, Function0 parameters) {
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
        // With a null qualifier, the unqualified KeyValueListener definition is returned. The
        // synchronized lazy keeps the first successful result for later reads.
        return $this$inject$iv.get(Reflection.getOrCreateKotlinClass(KeyValueListener.class), qualifier$iv, parameters$iv);
    }
}
