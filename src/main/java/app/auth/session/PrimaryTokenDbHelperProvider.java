/*
 * Zero-argument function that resolves DbHelperContract from the scope, qualifier and parameter
 * supplier given at construction. PrimaryTokenRepository passes the "primaryDBHelper" qualifier,
 * matching PrimaryOidcNwDataSource.
 */
package app.auth.session;

import database.DbHelperContract;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

/**
 * Initializer for PrimaryTokenRepository's dbOperationHelper. The DbHelperContract lookup
 * waits until first access.
 */
public final class PrimaryTokenDbHelperProvider extends Lambda implements Function0 {
    final Scope capturedScope;
    final Qualifier capturedQualifier;
    final Function0 capturedParameters;

    public PrimaryTokenDbHelperProvider(Scope scope, Qualifier qualifier, Function0 parameters) {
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
        // Because the qualifier is named, an unqualified DbHelperContract registration does not
        // satisfy this lookup. Only a definition under "primaryDBHelper" does, and without one the
        // first read throws.
        return $this$inject$iv.get(Reflection.getOrCreateKotlinClass(DbHelperContract.class), qualifier$iv, parameters$iv);
    }
}
