/*
 * Adds six singleton definitions to a Koin module when invoked with it, and each is built by a
 * no-argument factory lambda kept in a private field. Every definition sets override = true, so it
 * can replace an earlier definition for the same type instead of raising a conflict when the
 * module loads.
 */
package app.di3

import app.jobs.KeyValueListener
import authmanager.provider.AppCertHashGenerator
import authmanager.provider.CertHashUtils
import authmanager.provider.DbUtils
import app.crypto.CryptoProvider
import app.common.BuildUtils
import validation.DomainValidator
import org.koin.core.module.Module
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object CoreDomainModule : Function1<Module, Unit> {
    /**
     * The factories ignore their DefinitionParameters, so parameters passed at lookup time have no
     * effect on what is built.
     */
    private val DomainServiceFactory: Scope.(DefinitionParameters) -> DbUtils = { DbUtils() }
    private val DomainRepositoryFactory: Scope.(DefinitionParameters) -> CryptoProvider = { CryptoProvider() }
    private val DomainUseCaseFactory: Scope.(DefinitionParameters) -> CertHashUtils = { CertHashUtils() }
    private val DomainMapperFactory: Scope.(DefinitionParameters) -> BuildUtils = { BuildUtils() }
    private val DomainValidatorFactory: Scope.(DefinitionParameters) -> DomainValidator = { DomainValidator() }
    private val DomainHelperFactory: Scope.(DefinitionParameters) -> AppCertHashGenerator = { AppCertHashGenerator() }

    override fun invoke(module: Module) {
        module.apply {

            // Only DbUtils is created eagerly at start; the other five are built on first request
            // and then reused.
            single<DbUtils>(createdAtStart = true, override = true, definition = DomainServiceFactory)

            single<CryptoProvider>(createdAtStart = false, override = true, definition = DomainRepositoryFactory)

            single<CertHashUtils>(createdAtStart = false, override = true, definition = DomainUseCaseFactory)

            single<BuildUtils>(createdAtStart = false, override = true, definition = DomainMapperFactory)

            single<KeyValueListener>(createdAtStart = false, override = true, definition = DomainValidatorFactory)

            single<AppCertHashGenerator>(createdAtStart = false, override = true, definition = DomainHelperFactory)

        }
    }
}
