package app.di3

import authmanager.provider.TokenProviderClient
import com.google.gson.Gson
import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.Kind
import org.koin.core.definition.Options
import org.koin.core.module.Module

object GsonModule : (Module) -> Unit {

    fun defineModule(module: Module) {
        // One Gson is shared by all callers. It is built with defaults, so no custom adapters are
        // registered.
        module.declareDefinition(BeanDefinition<Gson>(null, null, Gson::class).apply {
            definition = GsonDefinition
            kind = Kind.Single
        }, Options(false, false))
        // This client is built without the Gson above, because its definition takes nothing from
        // the scope.
        module.declareDefinition(BeanDefinition<TokenProviderClient>(null, null, TokenProviderClient::class).apply {
            definition = JsonParserDefinition
            kind = Kind.Single
        }, Options(false, false))
    }

    override fun invoke(module: Module) {
        defineModule(module)
    }
}
