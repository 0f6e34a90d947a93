/*
 * Base activity for Custom Tab launchers: on create it resolves which package serves Custom Tabs
 * and registers itself as the helper's connection listener, clearing that on destroy. Subclasses
 * may override initCustomTabPackage; both helper fields must be assigned before onCreate runs,
 * since it uses them.
 */
package com.pelvaro.citrixvpn.customtabs

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import javax.inject.Inject
import app.log.Logger2
import app.customtab.CustomTabConnectionListener

open class CustomTabsLauncherBaseActivity : AppCompatActivity(),
    CustomTabConnectionListener {
    @Inject lateinit var logger: Logger2
    protected lateinit var customTabActivityHelper: CustomTabActivityHelper
    protected lateinit var customTabsHelper: CustomTabsHelper
    protected var customTabPackage: String? = null
        private set

    /*
    * Resolves the package used to open custom tabs.
    * */
    protected open fun initCustomTabPackage() {
        customTabPackage = customTabsHelper.findCustomTabsPackage(this)
    }

    override fun onDisconnected() {
        logger.info(TAG, " onCustomTabsDisconnected ")
    }

    override fun onConnected() {
        logger.info(TAG," onCustomTabsConnected ")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initCustomTabPackage()
        customTabActivityHelper.setCallback(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        customTabActivityHelper.setCallback(null)
    }

    /**
     * Replacing the stored intent makes later getIntent calls, such as in onResume, see the newest
     * intent delivered to a single-top instance.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    companion object {
        val TAG = CustomTabsLauncherBaseActivity::class.java.simpleName
    }
}
