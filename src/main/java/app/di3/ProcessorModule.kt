package app.di3

import app.auth.inject.OidcDiscoveryDependencies
import app.auth.inject.OidcTokenProviderDependencies
import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.Kind
import org.koin.core.definition.Options
import org.koin.core.module.Module
import processor.ProcessorHelper

/**
 * All three bindings are Factory with override disallowed. Each resolution builds a new instance,
 * and redeclaring any of these types elsewhere fails when modules load.
 */
object ProcessorModule : (Module) -> Unit {

    fun defineModule(module: Module) {
        module.declareDefinition(BeanDefinition<OidcTokenProviderDependencies>(null, null, OidcTokenProviderDependencies::class).apply {
            definition = OidcTokenProviderDependenciesDefinition
            kind = Kind.Factory
        }, Options(override = false))
        module.declareDefinition(BeanDefinition<ProcessorHelper>(null, null, ProcessorHelper::class).apply {
            definition = ProcessorHelperDefinition
            kind = Kind.Factory
        }, Options(override = false))
        module.declareDefinition(BeanDefinition<OidcDiscoveryDependencies>(null, null, OidcDiscoveryDependencies::class).apply {
            definition = OidcDiscoveryDependenciesDefinition
            kind = Kind.Factory
        }, Options(override = false))
    }

    override fun invoke(module: Module) {
        defineModule(module)
    }
}
