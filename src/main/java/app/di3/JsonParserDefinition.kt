/*
 * Koin definition that constructs a TokenProviderClient with no arguments; GsonModule binds it as
 * a single under the TokenProviderClient type.
 */
package app.di3

import authmanager.provider.TokenProviderClient
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object JsonParserDefinition : (Scope, DefinitionParameters) -> TokenProviderClient {

    override fun invoke(scope: Scope, holder: DefinitionParameters): TokenProviderClient {
        return create(scope, holder)
    }

    fun create(scope: Scope, holder: DefinitionParameters): TokenProviderClient {
        return TokenProviderClient()
    }
}
