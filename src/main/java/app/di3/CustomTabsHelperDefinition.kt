/*
 * Builds a new CustomTabsHelper; RepositoryModule registers it with factory, so every resolution
 * runs create again and gets a separate instance.
 */
package app.di3

import app.customtab.CustomTabsHelper
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object CustomTabsHelperDefinition : (Scope, DefinitionParameters) -> CustomTabsHelper {

    override fun invoke(scope: Scope, holder: DefinitionParameters): CustomTabsHelper {
        return create(scope, holder)
    }

    fun create(scope: Scope, holder: DefinitionParameters): CustomTabsHelper {
        return CustomTabsHelper()
    }
}
