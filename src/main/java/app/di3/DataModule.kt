/*
 * Registers the data-layer bindings in a Koin module: each lambda forwards Koin's scope and
 * parameters to a nested object's create, which constructs the implementation. Fifteen bindings
 * are singles and AccountValuesMapper is a factory. Two contract types are each bound twice and
 * are told apart only by named qualifiers, so a consumer must request the matching name. invoke
 * forwards to defineModule, letting the object itself be passed wherever a module-configuring
 * function is expected.
 */
package app.di3

import app.jobs.JobDispatcher
import app.jobs.KeyValueListener
import app.network.ApiClientFactory
import app.provider.TypedSupplier
import app.provider.ValueSupplier
import auth.token.network.TokenRequestFactory
import authmanager.provider.AccountValuesMapper
import database.DbHelperContract
import database.DestroyTokensUtils
import database.SecondaryTokenDataSourceContract
import org.koin.core.module.Module
import app.auth.session.DSAuthDbDataSource
import app.auth.session.DestroyTokenRepository
import app.auth.session.PrimaryTokenDataSource
import app.auth.session.PrimaryTokenEventListener
import app.auth.session.SecondaryTokenDataSource
import network.client.CookieJarProviderImpl
import network.client.OkHttpClientProvider
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import util.JsonParser
import validation.DomainValidator
import io.reactivex.schedulers.Schedulers
import org.koin.core.qualifier.named
import io.reactivex.Scheduler
import app.common.TokenProviderUtils

object DataModule : (Module) -> Unit {

    /**
     * createdAtStart is false everywhere, so
     * every binding is built on its first resolution.
     */
    fun defineModule(module: Module) {
        // Bound only under schedulerIO, so an unqualified Scheduler request will not find it; the
        // value is RxJava's shared IO scheduler.
        module.single<Scheduler>(qualifier = named("schedulerIO")) { SessionDefinition.create(this, it) }
        // Building this reads the Koin property retrofitBaseUrl, so that property must be loaded
        // before ApiClientFactory is first resolved.
        module.single<ApiClientFactory> { RetrofitServiceDefinition.create(this, it) }
        module.single<DestroyTokensUtils> { ValidatorDefinition.create(this, it) }
        // Together with the next line, the qualifier decides the implementation:
        // secondaryDbDataSourceName gives a DSAuthDbDataSource, primaryDbDataSourceName a
        // PrimaryTokenEventListener.
        module.single<SecondaryTokenDataSourceContract>(qualifier = named("secondaryDbDataSourceName")) { CacheDefinition.create(this, it) }
        module.single<SecondaryTokenDataSourceContract>(qualifier = named("primaryDbDataSourceName")) { CoreServiceDefinition.create(this, it) }
        // Likewise secondaryDbHelper gives a SecondaryTokenDataSource and primaryDBHelper a
        // PrimaryTokenDataSource; qualifier strings are matched exactly, including the capital DB.
        module.single<DbHelperContract>(qualifier = named("secondaryDbHelper")) { CoreHelperDefinition.create(this, it) }
        module.single<DbHelperContract>(qualifier = named("primaryDBHelper")) { CoreRepositoryDefinition.create(this, it) }
        module.single<TokenRequestFactory> { MapperDefinition.create(this, it) }
        // The only factory here: every resolution builds a new AccountValuesMapper rather than
        // reusing one.
        module.factory<AccountValuesMapper> { NetworkDefinition.create(this, it) }
        // override = true, so a later declaration of this type replaces
        // this one instead of failing.
        module.single<KeyValueListener>(override = true) { StorageDefinition.create(this, it) }
        module.single<TokenProviderUtils> { CryptoDefinition.create(this, it) }
        // As in several bindings, the built class differs from the bound type; ValueSupplier
        // resolves to an OkHttpClientProvider, and callers only see ValueSupplier.
        module.single<ValueSupplier> { ClockDefinition.create(this, it) }
        module.single<TypedSupplier> { LoggerDefinition.create(this, it) }
        module.single<JobDispatcher> { ParserDefinition.create(this, it) }
    }

    override fun invoke(module: Module) {
        defineModule(module)
    }

    /**
     * Every nested create has the scope and parameters signature that the lambdas pass along; the
     * type argument on the single or factory call sets the type each result is registered under.
     */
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
        ) = DomainValidator()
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
     * The only create that uses its scope, reading retrofitBaseUrl as the ApiClientFactory
     * constructor argument.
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
