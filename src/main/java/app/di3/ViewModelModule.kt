package app.di3

import app.crypto2.AesGcmCipher
import app.crypto2.KeyStoreWrapper
import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.Kind
import org.koin.core.definition.Options
import org.koin.core.module.Module

/**
 * Both bindings are singletons with override allowed, so a later declaration of the same type
 * replaces them without error.
 */
object ViewModelModule : (Module) -> Unit {

    fun defineModule(module: Module) {
        module.declareDefinition(BeanDefinition<AesGcmCipher>(null, null, AesGcmCipher::class).apply {
            definition = AesGcmCipherDefinition
            kind = Kind.Single
        }, Options(false, true))
        module.declareDefinition(BeanDefinition<KeyStoreWrapper>(null, null, KeyStoreWrapper::class).apply {
            definition = KeyStoreWrapperDefinition
            kind = Kind.Single
        }, Options(false, true))
    }

    override fun invoke(module: Module) {
        defineModule(module)
    }
}
