package di

import com.pelvaro.citrixvpn.AppComponent
import com.pelvaro.citrixvpn.AppComponentBase
import com.pelvaro.citrixvpn.AppHolder
import dagger.hilt.android.internal.modules.ApplicationContextModule

/**
 * Builds the application component for code outside the Hilt bases, from the context AppHolder
 * keeps; so the Hilt application base has to have injected first. Each call builds a new
 * component, whose singletons are its own.
 */
object AppInjector {
    fun getComponent(): AppComponentBase =
        AppComponent.builder().appModule(ApplicationContextModule(AppHolder.Companion.appContext)).build()
}
