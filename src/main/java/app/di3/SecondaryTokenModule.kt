/*
 * Registers the secondary-token network data source under the qualifier that AuthSessionDataSource
 * and AuthTokenDataSource request. As a factory, each lookup gets a new DSAuthNetworkDataSource
 * exposed as SecondaryTokenDataSourceContract.
 */
package app.di3

import app.auth.session.DSAuthNetworkDataSource
import database.SecondaryTokenDataSourceContract
import org.koin.core.module.Module
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

object SecondaryTokenModule : Function1<Module, Unit> {

    private val SecondaryTokenFactory: Scope.(DefinitionParameters) -> DSAuthNetworkDataSource = {
        DSAuthNetworkDataSource()
    }


    override fun invoke(module: Module) {
        module.apply { factory<SecondaryTokenDataSourceContract>(
            qualifier = named("secondaryTokenNwkDataSourceName"),
            definition = SecondaryTokenFactory
        )
        }
    }
}
