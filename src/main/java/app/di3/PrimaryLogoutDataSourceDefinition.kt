/*
 * Koin definition that constructs a PrimaryLogoutDataSource with its no-argument constructor;
 * invoke, the entry point when the object is given to Koin, forwards to create.
 */
package app.di3

import app.auth.session.PrimaryLogoutDataSource
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object PrimaryLogoutDataSourceDefinition : (Scope, DefinitionParameters) -> PrimaryLogoutDataSource {

    override fun invoke(scope: Scope, holder: DefinitionParameters): PrimaryLogoutDataSource {
        return create(scope, holder)
    }

    fun create(scope: Scope, holder: DefinitionParameters): PrimaryLogoutDataSource {
        return PrimaryLogoutDataSource()
    }
}
