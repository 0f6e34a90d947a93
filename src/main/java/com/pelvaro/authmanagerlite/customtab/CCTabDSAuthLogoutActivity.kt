/*
 * Opens a logout URL in a custom tab and closes itself once the user comes back. createIntent
 * stores the URL as an extra, and onCreate reads it. The first onResume then launches the tab
 * using the helper and browser package set up by the base class. A later onResume, or a new intent
 * delivered after onNavigationFinished relaunches the activity, calls finish.
 */
package com.pelvaro.authmanagerlite.customtab

import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsIntent
import app.customtab.NavigationEventListener
import app.customtab.NavigationFinishedCallback

/**
 * CCTabDSAuthLogoutActivity
 */

class CCTabDSAuthLogoutActivity : CCTabsLauncherBaseActivity(), NavigationFinishedCallback {
    private var launchUrl: String? = null
    private var launched = false

    /**
     * The activity is started from the application context, which is not an activity, so NEW_TASK
     * is required; CLEAR_TOP brings this activity's existing entry back to the top.
     */
    override fun onNavigationFinished() {
        val intent = Intent(
            applicationContext,
            CCTabDSAuthLogoutActivity::class.java
        )
        intent.addFlags(FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(FLAG_ACTIVITY_NEW_TASK)
        applicationContext.startActivity(intent)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        launchUrl = intent.getStringExtra(EXTRA_URL)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        finish()
    }

    override fun onResume() {
        super.onResume()
        // The launched flag separates the first resume, which opens the tab, from the resume on
        // return, which finishes; with a null URL nothing opens and the flag stays false.
        if (!launched) {
            if (launchUrl != null) {
                val uri: Uri = Uri.parse(launchUrl)
                launchCustomTab(uri)
                launched = true
            }
        } else {
            finish()
        }
    }

    /**
     * Build CustomTab.
     *
     */
    private fun launchCustomTab(uri: Uri) {
        // This activity is passed to the session's NavigationEventListener as the
        // NavigationFinishedCallback, so onNavigationFinished can be invoked from the tab session.
        val session = customTabActivityHelper.newSession(NavigationEventListener(this))
        val customTabsIntent = CustomTabsIntent.Builder(session)
            .setShowTitle(false)
            .build()

        customTabActivityHelper.launchWithPackage(
            customTabUrl,
            this,
            customTabsIntent,
            uri
        )
    }

    companion object {
        private const val EXTRA_URL = "extra_launch_url"

        /**
         * NEW_TASK lets callers holding a non-activity context start this activity.
         */
        fun createIntent(context: Context, launchUrl: String): Intent {
            val intent = Intent(context, CCTabDSAuthLogoutActivity::class.java)
            intent.putExtra(EXTRA_URL, launchUrl)
            intent.flags = FLAG_ACTIVITY_NEW_TASK
            return intent
        }
    }
}
