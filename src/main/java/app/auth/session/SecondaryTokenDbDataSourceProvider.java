/*
 * Zero-argument function that resolves SecondaryTokenDataSourceContract from a captured Koin
 * scope. SecondaryTokenDataSource builds it with "secondaryDbDataSourceName" as the initializer of
 * dbDataSourceSecondary.
 */
package app.auth.session;

import database.SecondaryTokenDataSourceContract;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

public final class SecondaryTokenDbDataSourceProvider extends Lambda implements Function0 {
    final Scope capturedScope;
    final Qualifier capturedQualifier;
    final Function0 capturedParameters;

    public SecondaryTokenDbDataSourceProvider(Scope scope, Qualifier qualifier, Function0 parameters) {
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
        // This is the same interface PrimaryDbDataSourceProvider resolves. Only the captured
        // qualifier decides whether the secondary or primary store definition is returned.
        return $this$inject$iv.get(Reflection.getOrCreateKotlinClass(SecondaryTokenDataSourceContract.class), qualifier$iv, parameters$iv);
    }
}
