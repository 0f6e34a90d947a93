/*
 * Hosts a sign-in page in an embedded WebView and checks each navigation for an authentication
 * redirect. onCreate reads the start URL, auth type and store URL from intent extras and attaches
 * the WebView to a BrowserView. It then configures the settings and a custom client before loading
 * the page. A navigation whose URL matches the redirect prefix goes to TokenRedirectActivity, and
 * this screen closes. The handledCustomUrl flag is set only on that path, so onDestroy can publish
 * a cancellation event when the screen closes without a redirect.
 */
package com.pelvaro.authmanagerlite.customtab

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import app.events.Telemetry
import app.events.ClassicAuthCancelled
import app.events.DSAuthCancelled
import browser.BrowserChromeClient
import callbacks.BrowserViewCallback
import browser.BrowserWebViewClient
import app.di3.AmlClientDependency
import app.customtab.AuthRedirectHelper
import app.di3.KoinPropertyHost
import com.pelvaro.authmanagerlite.R
import app.jobs.KeyValueListener
import com.pelvaro.authmanagerlite.data.model.AuthType
import com.pelvaro.browserview.ui.BrowserView
import com.pelvaro.browserview.ui.BrowserWebView
import app.exception.MessageException
import org.koin.core.component.inject
import org.koin.core.qualifier.named

class WebViewActivity : AppCompatActivity(), KoinPropertyHost, BrowserViewCallback {
    private val logTag = "WebViewActivity"
    private val logger by inject<KeyValueListener>()
    private val citrixAuthWebViewSchemeProvider by inject<AuthRedirectHelper>()
    private val amClientDependency by inject<AmlClientDependency>(named("amlClientDependencyWrapper"))
    /**
     * onDestroy reads this flag to tell a completed redirect from a closed or abandoned sign-in.
     */
    private var handledCustomUrl = false
    lateinit var browserView: BrowserView
    lateinit var webView: BrowserWebView
    /**
     * authType and storeUrl are assigned in onCreate, and isAuthRedirect reads both, so it must
     * not be called before onCreate has set them.
     */
    private lateinit var authType: AuthType
    private lateinit var storeUrl: String
    lateinit var webViewClient: BrowserWebViewClient

    companion object

    private fun configureSettings(settings: WebSettings)
    {
        webViewClient =  object : BrowserWebViewClient(browserView) {
            // Returning true stops the WebView from loading the redirect itself; returning false
            // lets a normal page load continue.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url
                val isRedirectBoolean =  isAuthRedirect(url)
                if (isRedirectBoolean)
                {
                    logger.onStarted(logTag, "!@ handling the custom url from webview client")
                    handledCustomUrl =  true
                    openTokenRedirect(url)
                }
                return isRedirectBoolean
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?, url: String?): Boolean {
                // The string overload parses the URL first, so both overloads share the same
                // prefix check and hand-off.
                val urlUri = Uri.parse(url)
                val isRedirectBoolean =  isAuthRedirect(urlUri)
                if (isRedirectBoolean)
                {
                    logger.onStarted(logTag, "!@ handling the custom url from webview client")
                    handledCustomUrl =  true
                    openTokenRedirect(urlUri)
                }
                return isRedirectBoolean
            } }

        webViewClient.setCustomUrlHandling(true);

        webView.webViewClient = webViewClient
        webView.webChromeClient = BrowserChromeClient(browserView)
        settings.javaScriptEnabled = true
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.setSupportZoom(true)
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        settings.javaScriptCanOpenWindowsAutomatically = false
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.layoutAlgorithm =
            WebSettings.LayoutAlgorithm.NORMAL
        settings.allowUniversalAccessFromFileURLs = false
        // LOAD_NO_CACHE makes the WebView fetch pages from the network instead of from its cache.
        settings.cacheMode =
            WebSettings.LOAD_NO_CACHE


        // Capture existing UA
        var existingUserAgent: String? = settings.userAgentString

        // Append the client dependency value
        existingUserAgent += " ${amClientDependency.token}"
        // Apply updated UA
        settings.userAgentString = existingUserAgent
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        logger.onFinished(logTag, "onCreate() called!!")
        super.onCreate(savedInstanceState)

        // Inflate base layout
        setContentView(R.layout.activity_web_view)

        // This extra may be absent; in that case nothing is loaded at the end of onCreate.
        val url = intent.getStringExtra("web_view_url")

        // The extra must be present, because the non-null cast fails on a missing value.
        authType = intent.getSerializableExtra("auth_type") as AuthType
        storeUrl = intent.getStringExtra("extra_store_url")

        // Inflate the WebView from its own layout
        browserView = findViewById(R.id.browser_view)
        // The layout is inflated with no parent, so it is not placed on screen until
        // browserView.attachWebView adds the WebView.
        val webViewContainer = layoutInflater.inflate(R.layout.web_view_layout, null)
        webView = webViewContainer.findViewById(R.id.webView)

        // Attach WebView to BrowserView
        browserView.attachWebView(webView)
        browserView.setBrowserViewCallback(this)

        val settings = webView.settings
        // The client and settings are applied before loadUrl, so the first navigation is already
        // intercepted and sent with the extended user agent.
        configureSettings(settings)
        url?.let {
            webView.loadUrl(it)
        }
    }

    /**
     * finish() removes this screen from the back stack, so pressing back does not return to the
     * sign-in page.
     */
    fun openTokenRedirect(uri: Uri?) {
        val intent = Intent(this, TokenRedirectActivity::class.java)
        intent.data = uri
        startActivity(intent)
        finish()
    }

    fun isAuthRedirect(uri: Uri?):Boolean {
        // DSAUTH uses getRedirectUrl() as the prefix; every other auth type uses
        // openStore(storeUrl).
        val redirectUrlPrefix =
            if (authType === AuthType.DSAUTH) citrixAuthWebViewSchemeProvider.getRedirectUrl() else citrixAuthWebViewSchemeProvider.openStore(
                storeUrl
            )
        return uri?.toString()?.startsWith(redirectUrlPrefix, ignoreCase = true) == true // prefix check
    }

    override fun onCloseClicked() {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()

        // onDestroy also runs after openTokenRedirect calls finish(), so this flag is what
        // prevents a cancellation event on a successful redirect.
        if (!handledCustomUrl)
        {
            // The event type follows the auth type, so the cancellation is reported for the
            // matching flow.
            val result = if (authType == AuthType.DSAUTH) {
                DSAuthCancelled(MessageException("Login cancelled by user..."))
            } else {
                ClassicAuthCancelled(MessageException("Login cancelled by user..."))
            }
            Telemetry.publish(result)
        }
    }
}
