package app.di3

import app.customtab.CustomTabActivityHelper
import app.customtab.CustomTabsHelper
import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.Kind
import org.koin.core.definition.Options
import org.koin.core.module.Module

object RepositoryModule : (Module) -> Unit {

    fun defineModule(module: Module) {
        // Factory: every injection gets its own helper, so nothing held in it is shared.
        module.declareDefinition(BeanDefinition<CustomTabsHelper>(null, null, CustomTabsHelper::class).apply {
            definition = CustomTabsHelperDefinition
            kind = Kind.Factory
        }, Options(override = false))
        // Single: one activity helper lives for the container's lifetime, and its state is seen by
        // every caller.
        module.declareDefinition(BeanDefinition<CustomTabActivityHelper>(null, null, CustomTabActivityHelper::class).apply {
            definition = CustomTabActivityHelperDefinition
            kind = Kind.Single
        }, Options(false, false))
    }

    override fun invoke(module: Module) {
        defineModule(module)
    }
}
