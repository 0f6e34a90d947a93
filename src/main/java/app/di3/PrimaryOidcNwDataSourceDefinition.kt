/*
 * Koin definition that constructs a PrimaryOidcNwDataSource with its no-argument constructor;
 * invoke, the entry point when the object is given to Koin, forwards to create.
 */
package app.di3

import app.auth.session.PrimaryOidcNwDataSource
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object PrimaryOidcNwDataSourceDefinition : (Scope, DefinitionParameters) -> PrimaryOidcNwDataSource {

    override fun invoke(scope: Scope, holder: DefinitionParameters): PrimaryOidcNwDataSource {
        return create(scope, holder)
    }

    fun create(scope: Scope, holder: DefinitionParameters): PrimaryOidcNwDataSource {
        return PrimaryOidcNwDataSource()
    }
}
