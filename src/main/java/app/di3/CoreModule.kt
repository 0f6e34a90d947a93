/*
 * Registers three Koin singletons on a caller-supplied module, each built by a private Function2
 * factory object that receives the definition's Scope and DefinitionParameters but reads neither.
 * Because the definitions use single, Koin creates each instance once and reuses it afterwards.
 */
package app.di3

import app.auth.session.DsAuthTokenRepository
import app.auth.session.PrimaryTokenRepository
import app.oauth.OAuthTokenRepository
import app.oauth.Preferences
import org.koin.core.module.Module
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CoreModule {

    fun declareDefinitions(module: Module) {
        // Inside the lambda, this is the Scope and it is the parameters; the binding type is the
        // factory's declared result, Preferences, not the concrete repository class.
        module.single { SecondaryTokenProviderFactory.invoke(this, it) }
        module.single { CoreSessionFactory.invoke(this, it) }
        module.single { CoreWorkerFactory.invoke(this, it) }
    }

    /**
     * Builds the DS-auth secondary token repository.
     */
    private object SecondaryTokenProviderFactory : Function2<Scope, DefinitionParameters, Preferences> {
        override fun invoke(scope: Scope, parameters: DefinitionParameters): Preferences =
            DsAuthTokenRepository()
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
