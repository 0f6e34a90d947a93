/*
 * Builds a new OidcDiscoveryDependencies for Koin; ProcessorModule registers it as a factory, so
 * each injection site receives its own instance from create.
 */
package app.di3

import app.auth.inject.OidcDiscoveryDependencies
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object OidcDiscoveryDependenciesDefinition : (Scope, DefinitionParameters) -> OidcDiscoveryDependencies {

    override fun invoke(scope: Scope, holder: DefinitionParameters): OidcDiscoveryDependencies {
        return create(scope, holder)
    }

    fun create(scope: Scope, holder: DefinitionParameters): OidcDiscoveryDependencies {
        return OidcDiscoveryDependencies()
    }
}
