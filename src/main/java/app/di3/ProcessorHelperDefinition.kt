/*
 * Builds a new ProcessorHelper; ProcessorModule binds it as a factory, so each resolution calls
 * create and gets a distinct instance.
 */
package app.di3

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import processor.ProcessorHelper

object ProcessorHelperDefinition : (Scope, DefinitionParameters) -> ProcessorHelper {

    override fun invoke(scope: Scope, holder: DefinitionParameters): ProcessorHelper {
        return create(scope, holder)
    }

    fun create(scope: Scope, holder: DefinitionParameters): ProcessorHelper {
        return ProcessorHelper()
    }
}
