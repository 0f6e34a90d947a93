/*
 * Resolves a ValueSupplier from a Koin scope on demand. ApiClientFactory hands it to LazyKt.lazy,
 * so the lookup runs only when that Lazy is first read, and the Lazy caches the result.
 */
package app.network;

import app.provider.ValueSupplier;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.core.parameter.DefinitionParameters;
import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

/**
 * Supplies ValueSupplier from the given Koin scope when a Lazy first invokes it. Null
 * qualifier and parameters select the unqualified definition.
 */
public final class ClientProvider extends Lambda<ValueSupplier> implements Function0<ValueSupplier> {

    public ClientProvider(Scope scope, Qualifier qualifier, Function0<DefinitionParameters> function0) {
        // The Lambda arity is 0, matching Function0.
        super(0);
        this.scope = scope;
        this.qualifier = qualifier;
        this.parameters = function0;
    }

    @Override
    public final ValueSupplier invoke() {
        Scope scope = this.scope;
        Qualifier qualifier = this.qualifier;
        Function0<DefinitionParameters> function0 = this.parameters;
        // Each call performs a fresh scope lookup. Whether it yields a new instance depends on how
        // the ValueSupplier definition was declared. The cast relies on that definition producing
        // a ValueSupplier.
        return (ValueSupplier) scope.get(Reflection.getOrCreateKotlinClass(ValueSupplier.class), qualifier, function0);
    }

    final Scope scope;

    final Qualifier qualifier;

    final Function0<DefinitionParameters> parameters;
}
