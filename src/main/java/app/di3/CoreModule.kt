package app.di3

import app.auth.session.PrimaryTokenRepository
import app.oauth.OAuthTokenRepository
import app.oauth.Preferences
import org.koin.core.module.Module
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.parameter.parametersOf
import org.koin.core.scope.Scope

/**
 * Every factory here ignores the incoming definition parameters.
 */
internal object CoreModule {

    fun declareDefinitions(module: Module) {
        // Each single is built once per Koin container on first request, then reused.
        module.single { SecondaryTokenProviderFactory.invoke(this, it) }
        module.single { CoreSessionFactory.invoke(this, it) }
        module.single { CoreWorkerFactory.invoke(this, it) }
    }

    /**
     * Resolves Preferences from the scope instead of constructing it, supplying a new account
     * manager and signature verifier as parameters.
     */
    private object SecondaryTokenProviderFactory : Function2<Scope, DefinitionParameters, Preferences> {
        override fun invoke(scope: Scope, parameters: DefinitionParameters): Preferences =
            scope.get<Preferences> {
                // Covers deprecation warnings from the two AccountProviders calls.
                @Suppress("DEPRECATION")
                parametersOf(
                    AccountProviders.newAccountManagerImpl(),
                    AccountProviders.newPackageSignatureVerifier()
                )
            }
    }

    private object CoreSessionFactory : Function2<Scope, DefinitionParameters, OAuthTokenRepository> {
        override fun invoke(scope: Scope, parameters: DefinitionParameters): OAuthTokenRepository =
            PrimaryTokenRepository()
    }

    private object CoreWorkerFactory : Function2<Scope, DefinitionParameters, KoinAwareBase> {
        override fun invoke(scope: Scope, parameters: DefinitionParameters): KoinAwareBase =
            KoinAwareBase()
    }

}
