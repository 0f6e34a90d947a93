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
import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.Kind
import org.koin.core.definition.Options
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import io.reactivex.Scheduler
import token.TokenProviderUtils

/**
 * The object is a function type so it can be passed wherever a module lambda is expected. invoke
 * only forwards to defineModule.
 */
object DataModule : (Module) -> Unit {

    /**
     * Koin's Options takes (createdAtStart, override). The first flag is false everywhere, so
     * every binding is built on its first resolution.
     */
    fun defineModule(module: Module) {
        // Resolvable only through the "schedulerIO" qualifier. An unqualified request for this
        // type does not match this binding.
        module.declareDefinition(BeanDefinition<Scheduler>(named("schedulerIO"), null, Scheduler::class).apply {
            definition = SessionDefinition
            kind = Kind.Single
        }, Options(false, false))
        module.declareDefinition(BeanDefinition<ApiClientFactory>(null, null, ApiClientFactory::class).apply {
            definition = MapperDefinition
            kind = Kind.Single
        }, Options(false, false))
        module.declareDefinition(BeanDefinition<DestroyTokensUtils>(null, null, DestroyTokensUtils::class).apply {
            definition = ValidatorDefinition
            kind = Kind.Single
        }, Options(false, false))
        // Two bindings share this contract type and differ only by qualifier. Removing either name
        // makes the pair collide.
        module.declareDefinition(BeanDefinition<SecondaryTokenDataSourceContract>(named("secondaryDbDataSourceName"), null, SecondaryTokenDataSourceContract::class).apply {
            definition = CacheDefinition
            kind = Kind.Single
        }, Options(false, false))
        module.declareDefinition(BeanDefinition<SecondaryTokenDataSourceContract>(named("primaryDbDataSourceName"), null, SecondaryTokenDataSourceContract::class).apply {
            definition = CoreServiceDefinition
            kind = Kind.Single
        }, Options(false, false))
        // Like the data sources above, the two helpers are told apart only by their qualifier
        // names.
        module.declareDefinition(BeanDefinition<DbHelperContract>(named("secondaryDbHelper"), null, DbHelperContract::class).apply {
            definition = CoreHelperDefinition
            kind = Kind.Single
        }, Options(false, false))
        module.declareDefinition(BeanDefinition<DbHelperContract>(named("primaryDBHelper"), null, DbHelperContract::class).apply {
            definition = CoreRepositoryDefinition
            kind = Kind.Single
        }, Options(false, false))
        module.declareDefinition(BeanDefinition<TokenRequestFactory>(null, null, TokenRequestFactory::class).apply {
            definition = RetrofitServiceDefinition
            kind = Kind.Single
        }, Options(false, false))
        // Factory means each resolution returns a new mapper, so callers never share its state.
        module.declareDefinition(BeanDefinition<AccountValuesMapper>(null, null, AccountValuesMapper::class).apply {
            definition = NetworkDefinition
            kind = Kind.Factory
        }, Options(override = false))
        // The second Options flag allows override, so a later declaration of this type replaces
        // this one instead of failing.
        module.declareDefinition(BeanDefinition<KeyValueListener>(null, null, KeyValueListener::class).apply {
            definition = StorageDefinition
            kind = Kind.Single
        }, Options(false, true))
        module.declareDefinition(BeanDefinition<TokenProviderUtils>(null, null, TokenProviderUtils::class).apply {
            definition = CryptoDefinition
            kind = Kind.Single
        }, Options(false, false))
        module.declareDefinition(BeanDefinition<ValueSupplier>(null, null, ValueSupplier::class).apply {
            definition = ClockDefinition
            kind = Kind.Single
        }, Options(false, false))
        module.declareDefinition(BeanDefinition<TypedSupplier>(null, null, TypedSupplier::class).apply {
            definition = LoggerDefinition
            kind = Kind.Single
        }, Options(false, false))
        module.declareDefinition(BeanDefinition<JobDispatcher>(null, null, JobDispatcher::class).apply {
            definition = ParserDefinition
            kind = Kind.Single
        }, Options(false, false))
    }

    override fun invoke(module: Module) {
        defineModule(module)
    }
}
