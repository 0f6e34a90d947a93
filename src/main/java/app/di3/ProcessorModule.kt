/*
 * Registers three factory bindings, for OidcTokenProviderDependencies, ProcessorHelper and
 * OidcDiscoveryDependencies, so each resolution builds a new object through its definition object
 * and none is shared between consumers.
 */
package app.di3

import app.auth.inject.OidcDiscoveryDependencies
import app.auth.inject.OidcTokenProviderDependencies
import org.koin.core.module.Module
import processor.ProcessorHelper

object ProcessorModule : (Module) -> Unit {

    fun defineModule(module: Module) {
        module.factory<OidcTokenProviderDependencies>(definition = OidcTokenProviderDependenciesDefinition)
        module.factory<ProcessorHelper>(definition = ProcessorHelperDefinition)
        module.factory<OidcDiscoveryDependencies>(definition = OidcDiscoveryDependenciesDefinition)
    }

    override fun invoke(module: Module) {
        defineModule(module)
    }
}
