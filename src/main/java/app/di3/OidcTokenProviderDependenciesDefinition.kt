/*
 * Koin definition for OidcTokenProviderDependencies; because ProcessorModule binds it with
 * factory, create runs and returns a separate no-argument instance on every resolution.
 */
package app.di3

import app.auth.inject.OidcTokenProviderDependencies
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object OidcTokenProviderDependenciesDefinition : (Scope, DefinitionParameters) -> OidcTokenProviderDependencies {

    override fun invoke(scope: Scope, holder: DefinitionParameters): OidcTokenProviderDependencies {
        return create(scope, holder)
    }

    fun create(scope: Scope, holder: DefinitionParameters): OidcTokenProviderDependencies {
        return OidcTokenProviderDependencies()
    }
}
