/*
 * Koin definition that constructs a PrimaryIpcDataSource with its no-argument constructor; invoke,
 * used when the object is passed as a definition, forwards to create.
 */
package app.di3

import app.auth.session.PrimaryIpcDataSource
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object PrimaryIpcDataSourceDefinition : (Scope, DefinitionParameters) -> PrimaryIpcDataSource {

    override fun invoke(scope: Scope, holder: DefinitionParameters): PrimaryIpcDataSource {
        return create(scope, holder)
    }

    fun create(scope: Scope, holder: DefinitionParameters): PrimaryIpcDataSource {
        return PrimaryIpcDataSource()
    }
}
