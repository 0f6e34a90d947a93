package app.di3

import app.auth.session.DSAuthDbDataSource
import app.auth.session.DestroyTokenRepository
import app.auth.session.PrimaryTokenDataSource
import app.auth.session.PrimaryTokenEventListener
import app.auth.session.SecondaryTokenDataSource
import app.network.ApiClientFactory
import auth.token.network.TokenRequestFactory
import authmanager.provider.AccountValuesMapper
import network.client.CookieJarProviderImpl
import network.client.OkHttpClientProvider
import org.koin.core.module.Module
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import token.TokenProviderUtils
import util.JsonParser
import util.StorageHelper
import io.reactivex.schedulers.Schedulers

/**
 * Registers unqualified lazy singletons, each keyed by the concrete type its create returns.
 * Holder names don't describe that type: ClockDefinition, for example, yields
 * OkHttpClientProvider. Registering any of these types again in another loaded module clashes with
 * it unless overriding is allowed.
 */
internal object DataModule {
    fun defineModule(module: Module) {
        // Every create here ignores the DefinitionParameters passed as it. A single is built only
        // once, so parameters supplied on later requests have no effect.
        module.single { SessionDefinition.create(this, it) }
        module.single { StorageDefinition.create(this, it) }
        module.single { CryptoDefinition.create(this, it) }
        module.single { ClockDefinition.create(this, it) }
        module.single { LoggerDefinition.create(this, it) }
        module.single { ParserDefinition.create(this, it) }
        module.single { NetworkDefinition.create(this, it) }
        module.single { MapperDefinition.create(this, it) }
        module.single { RetrofitServiceDefinition.create(this, it) }
        module.single { ValidatorDefinition.create(this, it) }
        module.single { CoreRepositoryDefinition.create(this, it) }
        module.single { CoreHelperDefinition.create(this, it) }
        module.single { CoreServiceDefinition.create(this, it) }
        module.single { CacheDefinition.create(this, it) }
    }

    internal object SessionDefinition {
        fun create(
            _scope: Scope,
            _params: DefinitionParameters,
        ) = Schedulers.io()
    }

    internal object StorageDefinition {
        fun create(
            _scope: Scope,
            _params: DefinitionParameters,
        ) = StorageHelper()
    }

    internal object CryptoDefinition {
        fun create(
            _scope: Scope,
            _params: DefinitionParameters,
        ) = TokenProviderUtils()
    }

    internal object ClockDefinition {
        fun create(
            _scope: Scope,
            _params: DefinitionParameters,
        ) = OkHttpClientProvider()
    }

    internal object LoggerDefinition {
        fun create(
            _scope: Scope,
            _params: DefinitionParameters,
        ) = CookieJarProviderImpl()
    }

    internal object ParserDefinition {
        fun create(
            _scope: Scope,
            _params: DefinitionParameters,
        ) = JsonParser()
    }

    internal object NetworkDefinition {
        fun create(
            _scope: Scope,
            _params: DefinitionParameters,
        ) = AccountValuesMapper()
    }

    internal object MapperDefinition {
        fun create(
            _scope: Scope,
            _params: DefinitionParameters,
        ) = TokenRequestFactory()
    }

    /**
     * Reads the Koin property "retrofitBaseUrl" once, when ApiClientFactory is first requested. It
     * must be set before then, and later changes to the property don't reach the cached instance.
     */
    internal object RetrofitServiceDefinition {
        fun create(
            _scope: Scope,
            _params: DefinitionParameters,
        ) = ApiClientFactory(_scope.getProperty("retrofitBaseUrl"))
    }

    internal object ValidatorDefinition {
        fun create(
            _scope: Scope,
            _params: DefinitionParameters,
        ) = DestroyTokenRepository()
    }

    internal object CoreRepositoryDefinition {
        fun create(
            _scope: Scope,
            _params: DefinitionParameters,
        ) = PrimaryTokenDataSource()
    }

    internal object CoreHelperDefinition {
        fun create(
            _scope: Scope,
            _params: DefinitionParameters,
        ) = SecondaryTokenDataSource()
    }

    internal object CoreServiceDefinition {
        fun create(
            _scope: Scope,
            _params: DefinitionParameters,
        ) = PrimaryTokenEventListener()
    }

    internal object CacheDefinition {
        fun create(
            _scope: Scope,
            _params: DefinitionParameters,
        ) = DSAuthDbDataSource()
    }
}
