/*
 * Resolves an OAuthTokenRepository from the Koin scope given at construction, for use as a lazy
 * initializer. The qualifier and parameter supplier are passed to Koin unchanged, and a null
 * qualifier selects the unqualified definition.
 */
package app.auth.session;

import app.oauth.OAuthTokenRepository;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;
import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

public final class PrimaryTokenRepositoryProvider extends Lambda implements Function0 {
    final Scope scope;
    final Qualifier qualifier;
    final Function0 parameters;

    public PrimaryTokenRepositoryProvider(Scope scope, Qualifier qualifier, Function0 parameters) {
        super(0);
        this.scope = scope;
        this.qualifier = qualifier;
        this.parameters = parameters;
    }

    @Override
    public final Object invoke() {
        // The lookup fails with a Koin error if no definition of this type exists, and the failure
        // surfaces on the first read of the lazy property.
        return scope.get(Reflection.getOrCreateKotlinClass(OAuthTokenRepository.class), qualifier, parameters);
    }
}
