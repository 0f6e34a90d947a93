/*
 * Supplies Koin with a definition that builds a new AesGcmCipher with no arguments;
 * ViewModelModule registers it as a single with override enabled.
 */
package app.di3

import app.crypto2.AesGcmCipher
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object AesGcmCipherDefinition : (Scope, DefinitionParameters) -> AesGcmCipher {

    override fun invoke(scope: Scope, holder: DefinitionParameters): AesGcmCipher {
        return create(scope, holder)
    }

    fun create(scope: Scope, holder: DefinitionParameters): AesGcmCipher {
        return AesGcmCipher()
    }
}
