/*
 * Koin definition that constructs a new CookieJarProviderWrapper with no arguments; invoke, the
 * entry point when the object is passed to Koin as a definition, forwards to create.
 */
package app.di3

import network.client.CookieJarProviderWrapper
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object CookieJarProviderWrapperDefinition : (Scope, DefinitionParameters) -> CookieJarProviderWrapper {

    override fun invoke(scope: Scope, holder: DefinitionParameters): CookieJarProviderWrapper {
        return create(scope, holder)
    }

    fun create(scope: Scope, holder: DefinitionParameters): CookieJarProviderWrapper {
        return CookieJarProviderWrapper()
    }
}
