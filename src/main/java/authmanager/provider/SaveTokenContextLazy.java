package authmanager.provider;

import android.content.Context;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

/**
 * Lazy initializer for the Context dependency. On first access it asks the captured scope for
 * Context, passing through the qualifier and parameters given at construction.
 */
public final class SaveTokenContextLazy extends Lambda implements Function0 {
    final Function0 $parameters;
    final Qualifier $qualifier;
    final Scope $this_get;

    public SaveTokenContextLazy(Scope scope, Qualifier qualifier, Function0 function0) {
        super(0);
        this.$this_get = scope;
        this.$qualifier = qualifier;
        this.$parameters = function0;
    }

    /**
     * Runs once per Lazy. The scheduler constructs this with a null qualifier and null parameters,
     * so the default definition is used.
     */
    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        Scope scope = this.$this_get;
        Qualifier qualifier = this.$qualifier;
        Function0 function0 = this.$parameters;
        return scope.get(Reflection.getOrCreateKotlinClass(Context.class), qualifier, function0);
    }
}
