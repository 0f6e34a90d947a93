/*
 * Shows a logout URL, taken from an extra, in a WebView with JavaScript enabled. The activity
 * closes when the WebViewNavigationClient reports that navigation has finished through
 * onNavigationFinished, or when the Up button is pressed.
 */
package com.pelvaro.authmanagerlite.customtab

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import app.customtab.NavigationFinishedCallback
import app.customtab.WebViewNavigationClient
import app.di3.KoinPropertyHost
import app.di3.ViewIdsA
import app.di3.ViewIdsB
import app.jobs.KeyValueListener
import org.koin.core.Koin

/**
 *
 * DSAuthLogoutWebViewActivity
 *
 */

class DSAuthLogoutWebViewActivity : AppCompatActivity(), KoinPropertyHost, NavigationFinishedCallback {

    companion object {
        /**
         * Same key string as in CCTabDSAuthLogoutActivity, so one extra name serves both logout
         * paths.
         */
        private const val EXTRA_URL = "extra_launch_url"
    }

    private val TAG = "WebViewLogout"

    private val logger: KeyValueListener by getKoin().inject()
    /**
     * Built during construction with this activity as the callback, so the client can reach
     * onNavigationFinished.
     */
    private val webViewClient: WebViewClient = WebViewNavigationClient(this)

    override fun getKoin(): Koin {
        return super.getKoin()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.setContentView(ViewIdsB.thirdResId)

        //extract url
        val launchUrlx = intent.getStringExtra(EXTRA_URL)

        // init view
        (findViewById<View>(ViewIdsA.tertiaryViewId) as WebView).apply {
            settings.javaScriptEnabled = true
            webViewClient = this@DSAuthLogoutWebViewActivity.webViewClient
            // Enabling Up makes android.R.id.home reach onOptionsItemSelected, which finishes the
            // activity.
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            logger.onStarted(TAG, "!@ loading logout url.. ")
            loadUrl(launchUrlx)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        // Any item other than home goes to the default handling.
        return super.onOptionsItemSelected(item)

    }

    override fun onNavigationFinished() {
        finish()
    }
}
