/*
 * Registers three OAuthTokenSource factories that differ only by qualifier: one for network, one
 * for database and one for IPC. Each lookup builds a fresh instance. Callers must ask with the
 * matching name, as AuthTokenDataSource does for the network and IPC sources.
 */
package app.di3

import app.auth.inject.AccessTokenDataSource
import app.auth.inject.OAuthTokenNetworkDataSource
import app.auth.inject.OidcPrimaryIpcDataSource
import org.koin.core.module.Module
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import token.OAuthTokenSource

object OAuthTokenModule : Function1<Module, Unit> {

    /**
     * Each factory returns its concrete class while the binding is declared as OAuthTokenSource,
     * so consumers resolve and see only that type.
     */
    private val OAuthNetworkTokenFactory: Scope.(DefinitionParameters) -> OAuthTokenNetworkDataSource = {
        OAuthTokenNetworkDataSource()
    }

    private val OAuthDbTokenFactory: Scope.(DefinitionParameters) -> AccessTokenDataSource = {
        AccessTokenDataSource()
    }

    private val OAuthIpcTokenFactory: Scope.(DefinitionParameters) -> OidcPrimaryIpcDataSource = {
        OidcPrimaryIpcDataSource()
    }


    override fun invoke(module: Module) {
       module.apply {

            factory<OAuthTokenSource>(
                qualifier = named("oAuthTokenNetworkDataSourceName"),
                definition = OAuthNetworkTokenFactory
            )

            factory<OAuthTokenSource>(
                qualifier = named("oAuthTokenDbDataSourceName"),
                definition = OAuthDbTokenFactory
            )

           factory<OAuthTokenSource>(
               qualifier = named("oAuthTokenIPCDataSourceName"),
               definition = OAuthIpcTokenFactory
           )
        }
    }
}
