/*
 * Supplies the KeyValueListener that CertHashUtils uses as its logger. The scope, qualifier and
 * parameter supplier captured by the constructor are used as given when the wrapping Lazy first
 * asks for a value.
 */
package authmanager.provider;

import app.jobs.KeyValueListener;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

public final class CertHashLoggerLazy extends Lambda implements Function0 {
    final Function0 $parameters;
    final Qualifier $qualifier;
    final Scope $this_get;

    public CertHashLoggerLazy(Scope scope, Qualifier qualifier, Function0 function0) {
        // Arity 0 matches Function0, whose invoke takes no arguments.
        super(0);
        this.$this_get = scope;
        this.$qualifier = qualifier;
        this.$parameters = function0;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        Scope scope = this.$this_get;
        Qualifier qualifier = this.$qualifier;
        Function0 function0 = this.$parameters;
        // CertHashUtils supplies null for both qualifier and parameters, so the unqualified
        // KeyValueListener binding in the root scope is returned.
        return scope.get(Reflection.getOrCreateKotlinClass(KeyValueListener.class), qualifier, function0);
    }
}
