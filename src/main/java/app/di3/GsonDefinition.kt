/*
 * Koin definition returning a new Gson with default settings; GsonModule registers it as a single,
 * so one instance is reused.
 */
package app.di3

import com.google.gson.Gson
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object GsonDefinition : (Scope, DefinitionParameters) -> Gson {

    override fun invoke(scope: Scope, holder: DefinitionParameters): Gson {
        return create(scope, holder)
    }

    fun create(scope: Scope, holder: DefinitionParameters): Gson {
        return Gson()
    }
}
