package app.auth.session;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;
import authmanager.provider.TokenProviderClient;

import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

/**
 * Initializer for PrimaryTokenDataSource's ssoUtils. TokenProviderClient is resolved from the root scope only
 * on first read.
 */
public final class PrimaryTokenSsoUtilsProvider extends Lambda implements Function0 {
    final Scope capturedScope;
    final Qualifier capturedQualifier;
    final Function0 capturedParameters;

    public PrimaryTokenSsoUtilsProvider(Scope scope, Qualifier qualifier, Function0 parameters) {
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
        // The owner passes a null qualifier, which selects the unqualified TokenProviderClient definition. No
        // factory arguments are passed.
        return $this$inject$iv.get(Reflection.getOrCreateKotlinClass(TokenProviderClient.class), qualifier$iv, parameters$iv);
    }
}
