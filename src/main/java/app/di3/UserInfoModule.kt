/*
 * Registers two named Koin definitions bound to declared types other than their concrete classes:
 * a UserInfoDbOperationHelperImpl as a singleton TokenStore and a UserInfoRepository as a
 * per-lookup ResultValueProvider. Both factories ignore the scope and parameters they receive.
 */
package app.di3

import app.token.ResultValueProvider
import app.token.TokenStore
import app.userinfo.UserInfoDbOperationHelperImpl
import app.userinfo.UserInfoRepository
import org.koin.core.module.Module
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object UserInfoModule {

    private object DbHelperFactory : Function2<Scope, DefinitionParameters, UserInfoDbOperationHelperImpl> {
        override fun invoke(scope: Scope, parameters: DefinitionParameters): UserInfoDbOperationHelperImpl =
            UserInfoDbOperationHelperImpl()
    }

    private object RepositoryFactory : Function2<Scope, DefinitionParameters, UserInfoRepository> {
        override fun invoke(scope: Scope, parameters: DefinitionParameters): UserInfoRepository =
            UserInfoRepository()
    }

    fun declareDefinitions(module: Module) {
        // Because this is single, every lookup of TokenStore under this name shares one helper; no
        // override flag is set here, unlike the data-source definitions.
        module.single<TokenStore>(named("userInfoDBHelperName")) { DbHelperFactory.invoke(this, it) }
        module.factory<ResultValueProvider>(named("userInfoRepositoryName")) { RepositoryFactory.invoke(this, it) }
    }

}
