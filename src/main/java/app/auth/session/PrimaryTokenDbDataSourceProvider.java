/*
 * Zero-argument function that resolves SecondaryTokenDataSourceContract from a captured Koin
 * scope. PrimaryTokenRepository builds it with "primaryDbDataSourceName" as the initializer of its
 * tokenDbDataSource lazy.
 */
package app.auth.session;

import database.SecondaryTokenDataSourceContract;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

public final class PrimaryTokenDbDataSourceProvider extends Lambda implements Function0 {
    final Scope capturedScope;
    final Qualifier capturedQualifier;
    final Function0 capturedParameters;

    public PrimaryTokenDbDataSourceProvider(Scope scope, Qualifier qualifier, Function0 parameters) {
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
        // Called at most once per successful lazy read. The null parameter supplier means no
        // definition arguments are passed.
        return $this$inject$iv.get(Reflection.getOrCreateKotlinClass(SecondaryTokenDataSourceContract.class), qualifier$iv, parameters$iv);
    }
}
