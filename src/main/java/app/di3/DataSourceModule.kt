/*
 * Wires the authentication data sources into a Koin module. Three DSAuthPrimaryTokenDataSource
 * factories are told apart by string qualifiers. When AuthSessionDataSource and
 * AuthTokenDataSource are built, they pull those qualified instances through get(named(...)),
 * together with the secondary-token and OAuth token sources registered in the other modules.
 * Resolution happens lazily inside the lambdas, so the order of registrations here does not
 * matter, but every qualifier string must match its registration exactly or the lookup fails at
 * runtime.
 */
package app.di3

import app.logout.WebLogout
import app.provider.CookieJarProviderHolder
import auth.challenge.OAuthParams
import datasource.AuthSessionDataSource
import datasource.DSAuthPrimaryTokenDataSource
import org.koin.core.module.Module
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import token.AuthTokenDataSource

object DataSourceModule : Function1<Module, Unit> {
    private val CookieJarProviderFactory: Scope.(DefinitionParameters) -> CookieJarProviderHolder = { CookieJarProviderWrapperDefinition.create(this, it) }

    /**
     * The unqualified get() calls resolve by constructor parameter type, so each of those types
     * needs exactly one unqualified definition. A new instance is built on every request because
     * this is registered as a factory.
     */
    private val AuthSessionDataSourceFactory: Scope.(DefinitionParameters) -> AuthSessionDataSource = {
        AuthSessionDataSource(
            get(named("secondaryTokenNwkDataSourceName")),
            get(named("primaryTokenOidcNwkDataSourceName")),
            get(named("primaryTokenAthenaNwkDataSourceName")),
            get(named("primaryTokenIPCDataSourceName")),
            get(),
            get(),
            get()
        )
    }

    /**
     * Takes the same four qualified sources as AuthSessionDataSource, plus the IPC and network
     * OAuth token sources; the DB-named OAuth source is not requested here.
     */
    private val AuthTokenDataSourceFactory: Scope.(DefinitionParameters) -> AuthTokenDataSource = {
        AuthTokenDataSource(
            get(named("secondaryTokenNwkDataSourceName")),
            get(named("primaryTokenOidcNwkDataSourceName")),
            get(named("primaryTokenAthenaNwkDataSourceName")),
            get(named("primaryTokenIPCDataSourceName")),
            get(),
            get(),
            get(),
            get(),
            get(named("oAuthTokenIPCDataSourceName")),
            get(named("oAuthTokenNetworkDataSourceName"))
        )
    }

    private val OAuthParamsFactory: Scope.(DefinitionParameters) -> OAuthParams = {
        OAuthParamsDefinition.create(this, it)
    }

    private val AthenaPrimaryTokenFactory: Scope.(DefinitionParameters) -> DSAuthPrimaryTokenDataSource = {
        PrimaryLogoutDataSourceDefinition.create(this, it)
    }
    private val IpcPrimaryTokenFactory: Scope.(DefinitionParameters) -> DSAuthPrimaryTokenDataSource = {
        PrimaryIpcDataSourceDefinition.create(this, it)
    }

    private val OidcPrimaryTokenFactory: Scope.(DefinitionParameters) -> DSAuthPrimaryTokenDataSource = {
        PrimaryOidcNwDataSourceDefinition.create(this, it)
    }

    override fun invoke(module: Module) {
       module.apply {

            // As a single, every consumer of AuthTokenDataSource shares one instance, so the
            // primary-token factories below run only once on its behalf.
            single<AuthTokenDataSource>(createdAtStart = false, definition = AuthTokenDataSourceFactory)

            factory<DSAuthPrimaryTokenDataSource>(
                qualifier = named("primaryTokenAthenaNwkDataSourceName"),
                definition = AthenaPrimaryTokenFactory
            )
            factory<DSAuthPrimaryTokenDataSource>(
                qualifier = named("primaryTokenOidcNwkDataSourceName"),
                definition = OidcPrimaryTokenFactory
            )
            factory<DSAuthPrimaryTokenDataSource>(
                qualifier = named("primaryTokenIPCDataSourceName"),
                definition = IpcPrimaryTokenFactory
            )

            factory<OAuthParams>(definition = OAuthParamsFactory)

            factory<WebLogout>(definition = CustomTabLogoutDefinition)

            single<CookieJarProviderHolder>(createdAtStart = false, definition = CookieJarProviderFactory)

            factory<AuthSessionDataSource>(definition = AuthSessionDataSourceFactory)
        }
    }
}
