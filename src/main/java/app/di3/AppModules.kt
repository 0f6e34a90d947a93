/*
 * Builds the list of Koin modules that make up the app's dependency graph. Most modules are thin
 * wrappers that pass their declaration scope to a helper declared elsewhere, so those helpers
 * decide what gets registered. A few modules declare bindings inline: two qualified
 * AmlClientDependency singletons, a TrustedPackages factory, and AndroidKeyStore-backed KeyStore
 * and AES KeyGenerator singletons. Nothing here starts Koin; callers pass `modules` to it.
 */
package app.di3

import android.security.keystore.KeyProperties
import authmanager.provider.TrustedPackages
import java.security.KeyStore
import java.util.ArrayList
import javax.crypto.KeyGenerator
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Each wrapper like this one runs its helper once, when the module value is built. The helper adds
 * its definitions directly into this module's scope.
 */
private val amlClientModule: Module = module {
    DataModule.defineModule(this)
}

/**
 * Both bindings are lazy singletons. The first is read from the Koin property
 * "amlClientDependencyProperty" through KoinHolder.instance.getKoin(). That holder must be non-null, and
 * the property must be set, before the first request, or resolution fails.
 */
private val amlClientDefinitionsModule: Module = module(moduleDeclaration = {
    single<AmlClientDependency>(
        qualifier = named("amlClientDependency"),
        override = true,
        definition = {
            KoinHolder.instance.getKoin()!!.getProperty<AmlClientDependency>("amlClientDependencyProperty")!!
        })
    single<AmlClientDependency>(
        qualifier = named("amlClientDependencyWrapper"),
        override = true,
        definition = {
            AmlClientDependencyImpl()
        })
})

private val keyStoreModule: Module = module {
    ProviderModule2.declareDefinitions(this)
}

private val providerModule: Module = module {
    CoreModule.declareDefinitions(this)
}

private val coreModule: Module = module {
    SecondaryTokenModule(this)
}

private val dataSourceModule: Module = module {
    DataSourceModule(this)
}

private val authStoreModule: Module = module {
    AuthStoreModule(this)
}

private val tokenRepositoryModule: Module = module(moduleDeclaration = {
    TokenRepositoryModule(this)
})

private val processorModule: Module = module {
    ProcessorModule.defineModule(this)
}

/**
 * A factory builds a fresh TrustedPackages on every injection, unlike the single bindings
 * elsewhere in this file.
 */
private val providerDefinitionsModule: Module = module(moduleDeclaration = {
    factory<TrustedPackages>(definition = {
        TrustedPackages()
    })
})

private val repositoryModule: Module = module {
    RepositoryModule.defineModule(this)
}

private val gsonModule: Module = module {
    GsonModule.defineModule(this)
}

private val userInfoModule: Module = module {
    UserInfoModule.declareDefinitions(this)
}

/**
 * Both singletons are bound by type alone, with no qualifier, and are created on first request.
 * The KeyStore from getInstance comes back unloaded, so a consumer must call load before reading
 * or writing entries.
 */
private val keyStoreDefinitionsModule: Module = module(moduleDeclaration = {
    single<KeyStore>(
        qualifier = null,
        createdAtStart = false,
        definition = {
            KeyStore.getInstance("AndroidKeyStore")
        })

    single<KeyGenerator>(
        qualifier = null,
        createdAtStart = false,
        definition = {
            KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore"
            )
        })
})

private val syncModule: Module = module(moduleDeclaration = {
    SyncModule.declareDefinitions(this)
})

private val userInfoDataSourceModule: Module = module {
    UserInfoDataSourceModule.declareDefinitions(this)
}

private val viewModelModule: Module = module {
    ViewModelModule.defineModule(this)
}

private val oAuthTokenModule: Module = module {
    OAuthTokenModule(this)
}

private val coreDomainModule: Module = module {
    CoreDomainModule(this)
}

/**
 * Order matters only where two modules define the same type and qualifier.
 * amlClientDefinitionsModule comes after amlClientModule and keyStoreModule. Its override flag
 * lets its bindings replace a same-keyed binding declared earlier instead of failing.
 */
val modules: ArrayList<Module> = arrayListOf(
    amlClientModule,
    keyStoreModule,
    amlClientDefinitionsModule,
    providerModule,
    coreModule,
    dataSourceModule,
    authStoreModule,
    tokenRepositoryModule,
    repositoryModule,
    gsonModule,
    keyStoreDefinitionsModule,
    viewModelModule,
    providerDefinitionsModule,
    coreDomainModule,
    syncModule,
    processorModule,
    oAuthTokenModule,
    userInfoDataSourceModule,
    userInfoModule,
)
