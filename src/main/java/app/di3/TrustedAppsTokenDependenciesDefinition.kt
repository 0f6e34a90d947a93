/*
 * Koin definition that constructs a TrustedAppsTokenDependencies with no arguments; invoke, the
 * entry point when the object is given to Koin as a definition, forwards to create.
 */
package app.di3

import app.auth.inject.TrustedAppsTokenDependencies
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object TrustedAppsTokenDependenciesDefinition : (Scope, DefinitionParameters) -> TrustedAppsTokenDependencies {

    override fun invoke(scope: Scope, holder: DefinitionParameters): TrustedAppsTokenDependencies {
        return create(scope, holder)
    }

    fun create(scope: Scope, holder: DefinitionParameters): TrustedAppsTokenDependencies {
        return TrustedAppsTokenDependencies()
    }
}
