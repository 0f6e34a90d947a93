/*
 * Runs a browser-based auth step in a Custom Tab and passes the returned token to AuthV3Model.
 * onCreate takes the auth URI from the intent extra or from saved state and finishes if there is
 * none; the first onResume opens the tab and sets authStarted. Any later resume reads the current
 * intent's data URI as the redirect, sets authFinished, extracts the value after '=' and hands it
 * to onAuthTokenReceived, then finishes. Back presses and a cancelled tab result cancel the auth
 * only before authFinished is set.
 */
package com.pelvaro.citrixvpn.customtabs

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsIntent
import citrix.auth.AuthV3Model
import com.pelvaro.CitrixVPN.R
import javax.inject.Inject
import app.util.VpnUtils

class CustomChromeTabLauncherActivity : BaseCustomChromeTabLauncherActivity() {
    @Inject lateinit var authV3Model: AuthV3Model
    private val navigationCallback = object : CustomTabsCallback() {
        override fun onNavigationEvent(navigationEvent: Int, extras: Bundle?) {
            logger.error(TAG, "Navigation event: $navigationEvent")
            super.onNavigationEvent(navigationEvent, extras)
        }
    }

    /**
     * authStarted separates the first resume, which opens the tab, from later ones, which read the
     * redirect; authFinished stops back presses and tab results from cancelling once a result has
     * been read.
     */
    private var authStarted = false
    private var authFinished = false
    private lateinit var authUri: Uri

    /**
     * Called only with saved state; the bundle must hold the auth URI, or the !! throws.
     */
    private fun restoreState(savedInstanceState: Bundle?) {
        savedInstanceState?.let {
            authStarted = it.getBoolean(EXTRA_AUTH_STARTED, false)
            authFinished = it.getBoolean(EXTRA_AUTH_FINISHED, false)
            authUri = it.getParcelable(EXTRA_AUTH_URI)!!
        }
    }

    companion object {
        private const val TAG = "CCTabLauncher"
        private const val EXTRA_AUTH_STARTED = "authStarted"
        private const val EXTRA_AUTH_FINISHED = "authFinished"
        private const val EXTRA_AUTH_URI = "extra_auth_uri"
        private const val CUSTOM_TAB_REQUEST_CODE = 1001

        fun createIntent(context: Context, uri: Uri?): Intent {
            val intent = Intent(context, CustomChromeTabLauncherActivity::class.java)
            intent.data = uri
            // Only the data URI is set, not the auth URI extra; SINGLE_TOP with CLEAR_TOP delivers
            // the intent to a running instance through onNewIntent instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            return intent
        }
    }

    /**
     * Sets the cancelled result and tells AuthV3Model to cancel, but does not finish; each caller
     * finishes, directly or through finish() or super.onBackPressed.
     */
    private fun finishWithCancel() {
        setResult(RESULT_CANCELED , null)
        authV3Model.cancelAuth()
    }

    /**
     * Splits on '=', drops trailing empty pieces and returns the second piece: "x_result=abc"
     * gives "abc", "a=b=c" gives "b", and "x=" or a string without '=' leaves one piece and throws
     * IndexOutOfBoundsException, which onResume catches.
     */
    private fun extractValue(result: String): String {
        val delimiter = "="
        return result.split(delimiter.toRegex()).dropLastWhile { strings -> strings.isEmpty() }.toTypedArray()[1]
    }

    private fun launchCustomTab(uri: Uri) {
        val customTabsIntent =
            CustomTabsIntent.Builder(customTabActivityHelper.customTabsSession)
                .setDefaultColorSchemeParams(CustomTabColorSchemeParams.Builder().setToolbarColor(getColor(R.color.colorPrimary)).build())
                .setShowTitle(false)
                .build()

        // The request code passed here is the one onActivityResult matches.
        customTabActivityHelper.launchUrl(
            customTabPackage,
            this,
            customTabsIntent,
            uri,
            CUSTOM_TAB_REQUEST_CODE,
            AuthState()
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == CUSTOM_TAB_REQUEST_CODE) {
            logger.warn(TAG, "got activity result. req: $requestCode, res: $resultCode, data: $data")
            // A cancelled result after authFinished is ignored, because onResume has already
            // handled the redirect.
            if (resultCode == RESULT_CANCELED && !authFinished) {
                logger.verbose(TAG, "WebView login cancelled by user")
                finishWithCancel()
                finish()
            }
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        logger.verbose(TAG, "User pressed back button")
        if (!authFinished) {
            finishWithCancel()
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fresh start reads the auth URI from the intent extra; a recreation restores it
        // together with the flags, so the tab is not opened twice.
        if (savedInstanceState == null) {
            if (intent.hasExtra(EXTRA_AUTH_URI)) {
                authUri = intent.getParcelableExtra(EXTRA_AUTH_URI)!!
            }
        } else {
            restoreState(savedInstanceState)
        }

        // With no auth URI onResume would have nothing to open; finishing in onCreate also means
        // onResume is never reached.
        if (!::authUri.isInitialized) {
            logger.error(TAG, "Auth uri is not initialized, bailing out.")
            finish()
            return
        }
        logger.info(TAG, "authUri: $authUri")
    }

    override fun onResume() {
        super.onResume()
        if (!authStarted) {
            launchCustomTab(authUri)
            authStarted = true
            return
        } else {
            // Any resume after the tab was opened counts as its return, whether or not redirect
            // data arrived.
            authFinished = true
            // With no data, dataString is also null, so the block below is skipped and only the
            // cancel and finish run.
            if (intent.data == null) {
                logger.error(TAG, "Failed to fetch data for auth from webview/chrometabs")
                finishWithCancel()
            }
            val urlData = intent.dataString

            urlData?.let {
                logger.verbose(
                    TAG,
                    "Fetched data for auth from webview/chrometabs publishing to listener..."
                )
                logger.warn(
                    TAG, "got auth data: ${
                        VpnUtils.maskCredential(
                            urlData, "_result="
                        )
                    }"
                )
                try {
                    authV3Model.onAuthTokenReceived(extractValue(urlData))
                } catch (e: IndexOutOfBoundsException) {
                    logger.error(TAG, "No auth value in data from webview/chrometabs")
                    finishWithCancel()
                }
            }
        }
        // Reached on every path except the first launch, so the activity closes once the result is
        // handled.
        finish()
    }

    /**
     * Saving the flags and URI keeps a recreated activity from relaunching the tab or losing the
     * URI.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(EXTRA_AUTH_STARTED, authStarted)
        outState.putBoolean(EXTRA_AUTH_FINISHED, authFinished)
        outState.putParcelable(EXTRA_AUTH_URI, authUri)
    }

    override fun onStart() {
        super.onStart()
        // Binding in onStart and unbinding in onStop ties the tab service connection to the time
        // the activity is visible.
        customTabActivityHelper.bindCustomTabService(customTabPackage, this)
    }

    override fun onStop() {
        super.onStop()
        customTabActivityHelper.unbindCustomTabService(this)
    }
}
