/*
 * Zero-argument function that resolves DSAuthPrimaryTokenDataSource from a captured Koin scope.
 * PrimaryTokenRepository builds it with the "primaryTokenIPCDataSourceName" qualifier for its
 * ipcDataSource lazy.
 */
package app.auth.session;

import datasource.DSAuthPrimaryTokenDataSource;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

public final class PrimaryTokenIpcDataSourceProvider extends Lambda implements Function0 {
    final Scope capturedScope;
    final Qualifier capturedQualifier;
    final Function0 capturedParameters;

    public PrimaryTokenIpcDataSourceProvider(Scope scope, Qualifier qualifier, Function0 parameters) {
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
        // The captured qualifier is what separates this lookup from oidcNetworkDataSource, which
        // requests the same interface under a different name.
        return $this$inject$iv.get(Reflection.getOrCreateKotlinClass(DSAuthPrimaryTokenDataSource.class), qualifier$iv, parameters$iv);
    }
}
