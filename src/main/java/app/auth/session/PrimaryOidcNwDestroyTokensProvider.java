/*
 * Zero-argument function that resolves DestroyTokensUtils from the scope, qualifier and parameter
 * supplier given at construction. PrimaryOidcNwDataSource passes the root scope with no qualifier
 * and no parameters.
 */
package app.auth.session;

import database.DestroyTokensUtils;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

/**
 * Initializer for PrimaryOidcNwDataSource's destroyTokensUtils. The DestroyTokensUtils lookup is
 * deferred to first read.
 */
public final class PrimaryOidcNwDestroyTokensProvider extends Lambda implements Function0 {
    final Scope capturedScope;
    final Qualifier capturedQualifier;
    final Function0 capturedParameters;

    public PrimaryOidcNwDestroyTokensProvider(Scope scope, Qualifier qualifier, Function0 parameters) {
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
        // Runs only when the owning lazy is read. After one successful call, the lazy caches the
        // result and this method is not invoked again for that instance.
        return $this$inject$iv.get(Reflection.getOrCreateKotlinClass(DestroyTokensUtils.class), qualifier$iv, parameters$iv);
    }
}
