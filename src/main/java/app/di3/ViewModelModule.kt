/*
 * Binds AesGcmCipher and KeyStoreWrapper as singles with override enabled, so a duplicate
 * declaration of either type is accepted instead of failing.
 */
package app.di3

import app.crypto2.AesGcmCipher
import app.crypto2.KeyStoreWrapper
import org.koin.core.module.Module

object ViewModelModule : (Module) -> Unit {

    fun defineModule(module: Module) {
        module.single<AesGcmCipher>(override = true, definition = AesGcmCipherDefinition)
        module.single<KeyStoreWrapper>(override = true, definition = KeyStoreWrapperDefinition)
    }

    override fun invoke(module: Module) {
        defineModule(module)
    }
}
