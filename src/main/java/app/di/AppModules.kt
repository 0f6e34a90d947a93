/*
 * Groups the app's Koin definitions into private modules and returns them as one list from
 * getModules. Singles are built once per container on first resolution, and factories build a new
 * instance on every request. Named definitions are found only when requested with the same
 * qualifier. The client-dependency single reads a Koin property through WHKoinHolder, so that
 * property must be set before the single is first resolved.
 */
package app.di

import app.di2.DefaultProvider
import app.di2.HttpClientProvider
import app.di2.ILogger
import app.di2.SchedulerProvider
import io.reactivex.schedulers.Schedulers
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import app.di.contracts.DiscoveryNetworkDataSource
import app.di.contracts.DiscoveryRepository
import app.di.contracts.WHHttpClientContract
import app.di.contracts.IWHGetClientDependency
import app.di.contracts.WHClientDependencyContract
import app.di.contracts.WHLoggerContract
import io.reactivex.android.schedulers.AndroidSchedulers

object AppModules {

    private val discoveryDataSourceModule = module {
        single<DiscoveryNetworkDataSource>(named("discoveryNetworkDataSourceName")) {
            DiscoveryNetworkDataSourceImpl()
        }
    }

    private val whClientDependencyModule = module {
        single<WHClientDependencyContract>(named("whClientDependencyWrapperName")) {
            WHClientDependencyProvider()
        }

        // Taken from a Koin property; this definition may override an earlier one
        single<IWHGetClientDependency>(named("whGetClientDependencyName"), override = true) {
            // Resolved lazily on first request, so WHKoinHolder must hold its Koin by then, or the
            // !! throws NullPointerException.
            val koinApplication = WHKoinHolder.INSTANCE.getKoin()!!
            // getProperty returns null when the property is unset, and the following !! then
            // throws NullPointerException.
            val property = koinApplication.getProperty<IWHGetClientDependency>("whGetClientDependencyProperty")
            property!!
        }
    }

    private val discoveryRepositoryModule = module {
        // A factory, so every injection under this qualifier gets a new repository instance.
        factory<DiscoveryRepository>(named("discoveryRepositoryName")) {
            DiscoveryRepositoryImpl()
        }
    }

    private val useCaseModule = module {
        // Both use-case factories bind SchedulerProvider, so only their qualifiers tell them
        // apart, and an unqualified SchedulerProvider lookup matches neither.
        factory<SchedulerProvider>(named("discoveryUseCaseName")) {
            DiscoveryUseCaseImpl()
        }

        factory<SchedulerProvider>(named("urlHeaderUseCaseName")) {
            UrlHeaderUseCaseImpl()
        }
    }

    private val configModule = module {
        // Unqualified, so it is resolved by type alone.
        single<WHLoggerContract> {
            WHLoggerProvider()
        }
    }

    private val coreServicesModule = module {
        single<ILogger> {
            DefaultProvider()
        }
        single<WHHttpClientContract> {
            HttpClientProvider()
        }
    }

    private val schedulersModule = module {
        // The bound type is inferred from the returned Scheduler, so consumers request Scheduler
        // with this qualifier.
        single(named("defaultIOScheduler")) {
            Schedulers.io()
        }
        single(named("defaultAndroidMainThread")) {
            AndroidSchedulers.mainThread()
        }
    }

    /**
     * Built once when the object initialises, and getModules returns this same mutable list, so a
     * caller's changes persist for later callers.
     */
    private val modules = ArrayList<Module>().apply {
        add(coreServicesModule)
        add(discoveryDataSourceModule)
        add(discoveryRepositoryModule)
        add(useCaseModule)
        add(configModule)
        add(whClientDependencyModule)
        add(schedulersModule)
    }

    fun getModules(): ArrayList<Module> {
        return modules
    }
}
