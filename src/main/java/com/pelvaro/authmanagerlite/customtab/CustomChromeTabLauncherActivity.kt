/*
 * Runs one browser-based sign-in round trip and publishes the outcome as a Telemetry event.
 * onCreate takes the auth URI, AuthType and store URL from the saved state or from the launching
 * extras, and finishes if any of them is missing. The first onResume opens the custom tab. The
 * next onResume reads intent.data and publishes a DSAuthResult or a ClassicAuthResult, or a cancel
 * event when there is no data, then finishes. onDestroy publishes a cancel event if no result was
 * handled.
 */
package com.pelvaro.authmanagerlite.customtab

import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
import android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP
import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsIntent
import app.customtab.CustomTabConnectionListener
import app.customtab.WebViewLauncher
import app.di3.KoinPropertyHost
import app.events.ClassicAuthCancelled
import app.events.ClassicAuthResult
import app.events.DSAuthCancelled
import app.events.DSAuthResult
import app.events.Telemetry
import app.exception.MessageException
import com.pelvaro.authmanagerlite.data.model.AuthType

/**
 *
 * CustomChromeTabLauncherActivity
 *
 */

class CustomChromeTabLauncherActivity : CCTabsLauncherBaseActivity(), KoinPropertyHost,
    CustomTabConnectionListener {

    private val TAG2 = "CustomChromeTabLauncherActivity"

    // FIELDS

    private val keyAuthStarted = "authStarted"
    private val keyAuthFinished = "authFinished"

    /**
     * Both flags are saved in onSaveInstanceState, so a recreated activity neither reopens the tab
     * nor reports twice.
     */
    private var authStarted = false
    private var authFinished = false

    private lateinit var authUri : Uri
    private lateinit var authType : AuthType
    private lateinit var storeUrl : String

    // LIFE-CYCLE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A non-null bundle means the activity is being recreated, so state comes from the bundle
        // and the launching extras are ignored.
        if (null != savedInstanceState) restoreState(savedInstanceState)
        else {
            if (intent.hasExtra(KEY_AUTH_URI)) {
                authUri = intent.getParcelableExtra(KEY_AUTH_URI)
            }

            if (intent.hasExtra(KEY_AUTH_TYPE)) {
                val value = intent.getSerializableExtra(KEY_AUTH_TYPE)
                authType = value as AuthType
            }
            if (intent.hasExtra(KEY_STORE_URL)) {
                storeUrl = intent.getStringExtra(KEY_STORE_URL)
            }
        }

        // catch instance init errors..
        if (!::authType.isInitialized
            || !::storeUrl.isInitialized
            || !::authUri.isInitialized){
            logger.onStarted(TAG2, "Unexpected error happened, closing activity")
            finish()
        } else {
            logger.onFinished(TAG2, "!@ authType " + authType)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // onResume sets authFinished before it publishes, so this guard stops a cancel event from
        // following a result.
        if (authFinished) return

        // handle finish w/ no activity result
        if (::authType.isInitialized) {
            reportResult(authType == AuthType.DSAUTH)
        }
    }

    override fun onResume() {
        super.onResume()

        // For example, resume one opens the tab and sets authStarted; when the user returns,
        // resume two takes the else branch and finishes.
        if (!authStarted) {
            launchAuth(authUri)
            authStarted = true
        }
        else
        {
            authFinished = true

            val isDsAuth = authType == AuthType.DSAUTH
            // intent is the latest one stored by the base onNewIntent; after a redirect through
            // createIntent it carries the callback URI, and when data is null a cancel event is
            // published instead.
            val data: Uri? = intent.data

            if (data != null) {
                logger.onStarted(TAG2, "!@ Fetched data for $authType from webview/chrometabs publishing to listener...")
                val value = if (isDsAuth) {
                    DSAuthResult(intent.dataString)
                } else {
                    ClassicAuthResult(intent.dataString)
                }
                Telemetry.publish(value)
            } else {
                logger.onStarted(TAG2, "!@ Failed to fetch data for $authType from webview/chrometabs $authType")
                reportResult(isDsAuth)
            }
            finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putBoolean(keyAuthStarted, authStarted)
        outState.putBoolean(keyAuthFinished, authFinished)
        outState.putParcelable(KEY_AUTH_URI, authUri)
        outState.putSerializable(KEY_AUTH_TYPE, authType)
        outState.putString(KEY_STORE_URL, storeUrl)
    }

    // AUTHLOGIC

    /**
     * Build CustomTab.
     *
     */
    private fun launchAuth(uri: Uri) {
        val customTabsIntent = CustomTabsIntent.Builder(customTabActivityHelper.session)
            .setShowTitle(false)
            .build()

        customTabActivityHelper.launch(
            customTabUrl,
            this, customTabsIntent,
            uri, authType, WebViewLauncher(), storeUrl
        )
    }

    private fun restoreState(state: Bundle?) {
        if (state != null) {
            authStarted = state.getBoolean(keyAuthStarted, false)
            authFinished = state.getBoolean(keyAuthFinished, false)

            authUri = state.getParcelable(KEY_AUTH_URI)
            authType = state.getSerializable(KEY_AUTH_TYPE) as AuthType
            storeUrl = state.getString(KEY_STORE_URL)
        }
    }

    /**
     * Despite its name, it only ever publishes a cancel event: DSAuthCancelled when the flag is
     * true, otherwise ClassicAuthCancelled.
     */
    private fun reportResult(isDsAuth : Boolean){
        //publish cancel event
        val returnValue = if (isDsAuth)
        {
            DSAuthCancelled(MessageException("Login cancelled by user..."))
        }else{
            ClassicAuthCancelled(MessageException("Login cancelled by user..."))

        }
        Telemetry.publish(returnValue)
    }

    companion object {
        private const val KEY_AUTH_URI = "extra_auth_uri"
        private const val KEY_AUTH_TYPE = "extra_auth_type"
        private const val KEY_STORE_URL = "extra_store_url"

        /**
         * Used to build intent.
         *
         */
        fun createIntent(context: Context, uri: Uri?): Intent {
            val intent = Intent(context, CustomChromeTabLauncherActivity::class.java)
            intent.data = uri
            intent.addFlags(FLAG_ACTIVITY_CLEAR_TOP or FLAG_ACTIVITY_SINGLE_TOP)
            return intent
        }
    }
}
