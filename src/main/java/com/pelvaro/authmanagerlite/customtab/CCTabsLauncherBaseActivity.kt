/*
 * Shared base for the custom-tab launcher activities. Its Koin-injected helpers are resolved
 * lazily on first use. onCreate chooses a browser package into customTabUrl and registers the
 * activity as the helper's connection listener, and onDestroy clears that registration. Subclasses
 * must call super.onCreate before they read customTabUrl.
 */
package com.pelvaro.authmanagerlite.customtab

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.customtab.CustomTabActivityHelper
import app.customtab.CustomTabConnectionListener
import app.customtab.CustomTabsHelper
import app.di3.KoinPropertyHost
import app.jobs.KeyValueListener
import org.koin.core.Koin

/**
 * CCTabsLauncherBaseActivity class
 */
open class CCTabsLauncherBaseActivity : AppCompatActivity(), KoinPropertyHost,
    CustomTabConnectionListener {

    private val TAG = "CCTabsLauncherBaseActivity"

    // Helpers

    protected val customTabActivityHelper: CustomTabActivityHelper by getKoin().inject()

    protected val logger: KeyValueListener by getKoin().inject()

    private val customTabsHelper: CustomTabsHelper by getKoin().inject()

    override fun getKoin(): Koin {
        return super.getKoin()
    }

    // FIELDS

    protected var customTabUrl: String? = null
        private set

    // LIFE-CYCLE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        resolveCustomTabUrl()

        customTabActivityHelper.setConnectionListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Clearing the listener stops the helper from calling back into an activity that has been
        // destroyed.
        customTabActivityHelper.setConnectionListener(null)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replacing the stored intent lets later reads of intent, such as in a subclass's
        // onResume, see the newest intent instead of the one that created the activity.
        this.intent = intent
    }

    // CUST-TABS

    override fun onConnected() {
        logger.onFinished(TAG, " onCustomTabsConnected ")
    }

    override fun onDisconnected() {
        logger.onFinished(TAG, " onCustomTabsDisconnected ")
    }

    /**
     * Open so a subclass can choose the package differently; it runs in onCreate before the
     * connection listener is set.
     */
    protected open fun resolveCustomTabUrl() {
        customTabUrl = customTabsHelper.selectPackage(this)
    }
}
