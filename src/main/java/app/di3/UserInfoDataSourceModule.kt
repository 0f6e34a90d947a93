/*
 * Registers two Koin factory definitions, both typed as TokenValueProvider and told apart only by
 * qualifier name, so each lookup builds a new ActiveStoreObservable or UserInfoIpcDataSource.
 * Callers must resolve by that type plus the name, not by the concrete class.
 */
package app.di3

import app.token.TokenValueProvider
import app.userinfo.ActiveStoreObservable
import app.userinfo.UserInfoIpcDataSource
import org.koin.core.module.Module
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object UserInfoDataSourceModule {

    private object DbDataSourceFactory : Function2<Scope, DefinitionParameters, ActiveStoreObservable> {
        override fun invoke(scope: Scope, parameters: DefinitionParameters): ActiveStoreObservable =
            ActiveStoreObservable()
    }

    private object IpcDataSourceFactory : Function2<Scope, DefinitionParameters, UserInfoIpcDataSource> {
        override fun invoke(scope: Scope, parameters: DefinitionParameters): UserInfoIpcDataSource =
            UserInfoIpcDataSource()
    }

    fun declareDefinitions(module: Module) {
        // Setting override to true lets each definition replace an earlier one with the same type
        // and qualifier instead of Koin rejecting the duplicate.
        module.factory<TokenValueProvider>(named("userInfoDbDataSourceName"), override = true) { DbDataSourceFactory.invoke(this, it) }
        module.factory<TokenValueProvider>(named("userInfoIpcDataSourceName"), override = true) { IpcDataSourceFactory.invoke(this, it) }
    }

}
