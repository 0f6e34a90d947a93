/*
 * Koin definition that constructs a fresh OAuthParams on each call to create, which invoke
 * forwards to.
 */
package app.di3

import auth.challenge.OAuthParams
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object OAuthParamsDefinition : (Scope, DefinitionParameters) -> OAuthParams {

    override fun invoke(scope: Scope, holder: DefinitionParameters): OAuthParams {
        return create(scope, holder)
    }

    fun create(scope: Scope, holder: DefinitionParameters): OAuthParams {
        return OAuthParams()
    }
}
