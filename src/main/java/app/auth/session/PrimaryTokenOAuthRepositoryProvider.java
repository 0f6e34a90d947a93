/*
 * Zero-argument function that resolves RefreshTokenRepository from a captured Koin scope.
 * PrimaryTokenRepository builds it with no qualifier and no parameters for its
 * oAuthTokenRepository lazy.
 */
package app.auth.session;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;
import app.auth.inject.RefreshTokenRepository;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

/**
 * Initializer for PrimaryTokenRepository's oAuthTokenRepository. RefreshTokenRepository is resolved
 * only when the lazy is first read.
 */
public final class PrimaryTokenOAuthRepositoryProvider extends Lambda implements Function0 {
    final Scope capturedScope;
    final Qualifier capturedQualifier;
    final Function0 capturedParameters;

    public PrimaryTokenOAuthRepositoryProvider(Scope scope, Qualifier qualifier, Function0 parameters) {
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
        // Copies the captured fields to locals and passes them unchanged to Scope.get. A lookup
        // that throws leaves the lazy uninitialized, so a later read retries.
        return $this$inject$iv.get(Reflection.getOrCreateKotlinClass(RefreshTokenRepository.class), qualifier$iv, parameters$iv);
    }
}
