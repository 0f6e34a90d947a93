/*
 * Binds CustomTabsHelper as a factory, new per resolution, and CustomTabActivityHelper as a
 * single, built once on first resolution and then shared.
 */
package app.di3

import app.customtab.CustomTabActivityHelper
import app.customtab.CustomTabsHelper
import org.koin.core.module.Module

object RepositoryModule : (Module) -> Unit {

    fun defineModule(module: Module) {
        module.factory<CustomTabsHelper>(definition = CustomTabsHelperDefinition)
        module.single<CustomTabActivityHelper>(definition = CustomTabActivityHelperDefinition)
    }

    override fun invoke(module: Module) {
        defineModule(module)
    }
}
