/*
 * Resolves a TokenRequestFactory from the Koin scope given at construction, so an instance can act
 * as the initializer of a kotlin lazy property. The qualifier and parameter supplier are passed
 * through unchanged, and a null qualifier selects the unqualified definition.
 */
package app.auth.session;

import auth.token.network.TokenRequestFactory;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;
import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

public final class AuthUtilsProvider extends Lambda implements Function0 {
    final Scope scope;
    final Qualifier qualifier;
    final Function0 parameters;

    public AuthUtilsProvider(Scope scope, Qualifier qualifier, Function0 parameters) {
        super(0);
        this.scope = scope;
        this.qualifier = qualifier;
        this.parameters = parameters;
    }

    @Override
    public final Object invoke() {
        // This looks the instance up on every call; the lazy wrapper in DSAuthNetworkDataSource
        // calls it once and keeps the result.
        return scope.get(Reflection.getOrCreateKotlinClass(TokenRequestFactory.class), qualifier, parameters);
    }
}
