/*
 * Adds token and login helpers to a Koin module: three lazily created singletons that are shared
 * once built, and two factories that produce a new instance per lookup. Bindings use the declared
 * type, so AuthLoginAccess is served by an ApplicationContextHolder and AppStateHelperImpl by a
 * KoinAwareImpl.
 */
package app.di3

import app.auth.inject.RefreshTokenRepository
import app.customtab.ApplicationContextHolder
import app.customtab.AuthRedirectHelper
import authmanager.provider.SaveTokenToTrustedAppsScheduler
import datasource.AuthLoginAccess
import org.koin.core.module.Module
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object TokenRepositoryModule : Function1<Module, Unit> {
    /**
     * Every factory here ignores the parameters passed at lookup.
     */
    private val TokenRepositoryFactory: Scope.(DefinitionParameters) -> AuthLoginAccess = { ApplicationContextHolder() }

    private val TokenLocalSourceFactory: Scope.(DefinitionParameters) -> AuthRedirectHelper = { AuthRedirectHelper() }

    private val TokenRemoteSourceFactory: Scope.(DefinitionParameters) -> SaveTokenToTrustedAppsScheduler =
        { SaveTokenToTrustedAppsScheduler() }

    private val TokenSessionFactory: Scope.(DefinitionParameters) -> RefreshTokenRepository = { RefreshTokenRepository() }

    private val TokenManagerFactory: Scope.(DefinitionParameters) -> AppStateHelperImpl = { KoinAwareImpl() }


    override fun invoke(module: Module) {
        module.apply {
            single<AuthLoginAccess>(
                createdAtStart = false,
                definition = TokenRepositoryFactory
            )
            single<AuthRedirectHelper>(
                createdAtStart = false,
                definition = TokenLocalSourceFactory
            )

            single<SaveTokenToTrustedAppsScheduler>(
                createdAtStart = false,
                definition = TokenRemoteSourceFactory
            )
            // RefreshTokenRepository is a factory, so state held in one instance is not seen by
            // another caller.
            factory<RefreshTokenRepository>(definition = TokenSessionFactory)


            factory<AppStateHelperImpl>(definition = TokenManagerFactory)


        }
    }
}
