/*
 * Registers a single AuthTokenService with Koin through a private factory object that ignores the
 * scope and parameters and creates the service with no arguments.
 */
package app.di3

import org.koin.core.module.Module
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ProviderModule2 {

    fun declareDefinitions(module: Module) {
        module.single {
            ProviderCacheFactory.invoke(this, it)
        }
    }

    private object ProviderCacheFactory : Function2<Scope, DefinitionParameters, AuthTokenService> {
        override fun invoke(scope: Scope, parameters: DefinitionParameters): AuthTokenService =
            AuthTokenService()
    }

}
