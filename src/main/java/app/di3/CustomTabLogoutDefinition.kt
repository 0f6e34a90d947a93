/*
 * Koin definition that constructs a CustomTabLogout with no arguments; invoke, the function-type
 * entry point Koin uses, forwards to create.
 */
package app.di3

import app.auth.session.CustomTabLogout
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object CustomTabLogoutDefinition : (Scope, DefinitionParameters) -> CustomTabLogout {

    override fun invoke(scope: Scope, holder: DefinitionParameters): CustomTabLogout {
        return create(scope, holder)
    }

    fun create(scope: Scope, holder: DefinitionParameters): CustomTabLogout {
        return CustomTabLogout()
    }
}
