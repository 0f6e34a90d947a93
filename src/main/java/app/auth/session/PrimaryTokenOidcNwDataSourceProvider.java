/*
 * Zero-argument function that resolves DSAuthPrimaryTokenDataSource from a captured Koin scope.
 * PrimaryTokenRepository supplies the root scope and the "primaryTokenOidcNwkDataSourceName"
 * qualifier for its oidcNetworkDataSource lazy.
 */
package app.auth.session;

import datasource.DSAuthPrimaryTokenDataSource;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

public final class PrimaryTokenOidcNwDataSourceProvider extends Lambda implements Function0 {
    final Scope capturedScope;
    final Qualifier capturedQualifier;
    final Function0 capturedParameters;

    public PrimaryTokenOidcNwDataSourceProvider(Scope scope, Qualifier qualifier, Function0 parameters) {
        super(0);
        this.capturedScope = scope;
        this.capturedQualifier = qualifier;
        this.capturedParameters = parameters;
    }

    /**
     * Invoked by the oidcNetworkDataSource lazy. After one successful call, the cached value is
     * served and this method does not run again for that lazy.
     */
    @Override
    public final Object invoke() {
        Scope $this$inject$iv = this.capturedScope;
        Qualifier qualifier$iv = this.capturedQualifier;
        Function0 parameters$iv = this.capturedParameters;
        // DSAuthPrimaryTokenDataSource is also requested for ipcDataSource. The captured
        // "primaryTokenOidcNwkDataSourceName" qualifier is what selects this one.
        return $this$inject$iv.get(Reflection.getOrCreateKotlinClass(DSAuthPrimaryTokenDataSource.class), qualifier$iv, parameters$iv);
    }
}
