/*
 * Resolves an AmlClientDependency from the Koin scope given at construction, for use as a lazy
 * initializer. DSAuthNetworkDataSource builds it with the named qualifier
 * amlClientDependencyWrapper, so the lookup fails unless Koin defines a bean under that name.
 */
package app.auth.session;

import app.di3.AmlClientDependency;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;
import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

public final class ClientDependencyProvider extends Lambda implements Function0 {
    final Scope scope;
    final Qualifier qualifier;
    final Function0 parameters;

    public ClientDependencyProvider(Scope scope, Qualifier qualifier, Function0 parameters) {
        super(0);
        this.scope = scope;
        this.qualifier = qualifier;
        this.parameters = parameters;
    }

    @Override
    public final Object invoke() {
        // Super(0) above declares a zero-argument function, which matches this no-argument invoke.
        return scope.get(Reflection.getOrCreateKotlinClass(AmlClientDependency.class), qualifier, parameters);
    }
}
