/*
 * Registers one lazily created TimeFormats singleton in a Koin module; because the object is a
 * function, invoking it with a Module adds the definition.
 */
package app.di3

import auth.challenge.TimeFormats
import org.koin.core.module.Module
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object AuthStoreModule : Function1<Module, Unit> {
    private val AuthStoreFactory: Scope.(DefinitionParameters) -> TimeFormats  = { TimeFormats() }

    override fun invoke(module: Module) {
        module.apply {

            single<TimeFormats>(createdAtStart = false, definition = AuthStoreFactory)

        }
    }
}
