/*
 * Registers a Koin singleton typed as TrustedSignatureHashes, built by a private factory object
 * that ignores its scope and parameters and constructs the instance with no arguments.
 */
package app.di3

import authmanager.provider.TrustedSignatureHashes
import org.koin.core.module.Module
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SyncModule {

    fun declareDefinitions(module: Module) {
        module.single { SyncerFactory.invoke(this, it) }
    }

    private object SyncerFactory : Function2<Scope, DefinitionParameters, TrustedSignatureHashes> {
        override fun invoke(scope: Scope, parameters: DefinitionParameters): TrustedSignatureHashes =
            TrustedSignatureHashes()
    }

}
