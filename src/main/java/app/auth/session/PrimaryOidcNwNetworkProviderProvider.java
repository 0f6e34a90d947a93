package app.auth.session;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;
import app.network.ApiClientFactory;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

/**
 * Initializer for PrimaryOidcNwDataSource's networkTokenProvider. Resolving ApiClientFactory
 * waits until that lazy is first read.
 */
public final class PrimaryOidcNwNetworkProviderProvider extends Lambda implements Function0 {
    final Scope capturedScope;
    final Qualifier capturedQualifier;
    final Function0 capturedParameters;

    public PrimaryOidcNwNetworkProviderProvider(Scope scope, Qualifier qualifier, Function0 parameters) {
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
        // If no ApiClientFactory is registered, this call throws at the first read of the field
        // rather than at construction.
        return $this$inject$iv.get(Reflection.getOrCreateKotlinClass(ApiClientFactory.class), qualifier$iv, parameters$iv);
    }
}
