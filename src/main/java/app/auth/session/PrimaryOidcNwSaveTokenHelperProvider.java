/*
 * Zero-argument function that resolves SaveTokenToTrustedAppsScheduler from a stored Koin scope.
 * PrimaryOidcNwDataSource uses it, with null qualifier and null parameters, as the initializer of
 * saveTokenToTrustedAppsHelper.
 */
package app.auth.session;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;
import authmanager.provider.SaveTokenToTrustedAppsScheduler;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

/**
 * Initializer for PrimaryOidcNwDataSource's saveTokenToTrustedAppsHelper. It defers the
 * SaveTokenToTrustedAppsScheduler lookup to first access.
 */
public final class PrimaryOidcNwSaveTokenHelperProvider extends Lambda implements Function0 {
    final Scope capturedScope;
    final Qualifier capturedQualifier;
    final Function0 capturedParameters;

    public PrimaryOidcNwSaveTokenHelperProvider(Scope scope, Qualifier qualifier, Function0 parameters) {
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
        // The three fields are copied to locals and passed straight to Scope.get. With a null
        // qualifier, the unqualified definition is returned, and a failed lookup surfaces at the
        // reader of the lazy.
        return $this$inject$iv.get(Reflection.getOrCreateKotlinClass(SaveTokenToTrustedAppsScheduler.class), qualifier$iv, parameters$iv);
    }
}
