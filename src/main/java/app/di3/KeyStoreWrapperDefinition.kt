/*
 * Internal Koin definition that builds a KeyStoreWrapper with no arguments; ViewModelModule binds
 * it as a single with override set for that type.
 */
package app.di3

import app.crypto2.KeyStoreWrapper
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object KeyStoreWrapperDefinition : (Scope, DefinitionParameters) -> KeyStoreWrapper {

    override fun invoke(scope: Scope, holder: DefinitionParameters): KeyStoreWrapper {
        return create(scope, holder)
    }

    fun create(scope: Scope, holder: DefinitionParameters): KeyStoreWrapper {
        return KeyStoreWrapper()
    }
}
