/*
 * Registers Gson and TokenProviderClient as Koin singles built by their definition objects; invoke
 * forwards to defineModule.
 */
package app.di3

import authmanager.provider.TokenProviderClient
import com.google.gson.Gson
import org.koin.core.module.Module

object GsonModule : (Module) -> Unit {

    fun defineModule(module: Module) {
        module.single<Gson>(definition = GsonDefinition)
        module.single<TokenProviderClient>(definition = JsonParserDefinition)
    }

    override fun invoke(module: Module) {
        defineModule(module)
    }
}
