/*
 * Builds a new CustomTabActivityHelper for Koin; RepositoryModule registers it as a single, so the
 * instance created on first resolution is reused afterwards.
 */
package app.di3

import app.customtab.CustomTabActivityHelper
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object CustomTabActivityHelperDefinition : (Scope, DefinitionParameters) -> CustomTabActivityHelper {

    override fun invoke(scope: Scope, holder: DefinitionParameters): CustomTabActivityHelper {
        return create(scope, holder)
    }

    fun create(scope: Scope, holder: DefinitionParameters): CustomTabActivityHelper {
        return CustomTabActivityHelper()
    }
}
