/*
 * Runs a sign-in page in a WebView and hands the final redirect on to AuthV3RedirectActivity.
 * onCreate reads the start URL from EXTRA_WEB_VIEW_START_URL, configures the WebView and clears
 * cookies, then loads the page, after safe browsing has started where supported. Every navigation
 * passes through the inner client's shouldOverrideUrlLoading. A URI matching isAuthDoneUri is
 * intercepted, sets handledAuthResult and is forwarded before the activity finishes; any other URI
 * loads normally and updates the address label. The client also answers client-certificate, SSL,
 * safe-browsing and render-process events.
 */
package com.pelvaro.citrixvpn.customtabs

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.security.KeyChain
import android.view.MenuItem
import android.view.ViewGroup
import android.webkit.ClientCertRequest
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.core.net.toUri
import androidx.webkit.SafeBrowsingResponseCompat
import androidx.webkit.WebResourceErrorCompat
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewClientCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.pelvaro.CitrixVPN.R
import com.google.android.material.snackbar.Snackbar
import citrix.auth.AuthV3Model
import app.cookie.HttpClientHolder
import app.log.Logger2
import app.net.UserAgent
import app.util.VpnUtils
import app.vpn.ConnectionStore
import javax.inject.Inject

class SsoWebViewActivity : AuthStateListener() {
    @Inject
    lateinit var settingsStore: AuthV3Model

    @Inject
    lateinit var logger: Logger2
    private var webView: WebView? = null
    private lateinit var webViewUrl: TextView
    private var safeBrowsingReady = false

    /**
     * Set only when the auth-done URI is intercepted; onDestroy reads it to tell a finished
     * sign-in from one the user abandoned.
     */
    private var handledAuthResult = false

    /**
     * Installed on the WebView in onCreate before any URL is loaded, so the first navigation
     * already goes through these overrides.
     */
    private val webViewClient: WebViewClient = object : WebViewClientCompat() {

        /**
         * Ask user to choose a client-cert when no client certificate is available
         * @param request - The client-cert request to answer
         */
        private fun chooseClientCertAlias(request: ClientCertRequest) {
            // The system picker answers later on its callback with an alias or null; if launching
            // it throws, the request is ignored so the page does not wait for an answer.
            try {
                KeyChain.choosePrivateKeyAlias(
                    this@SsoWebViewActivity,
                    { alias -> onCertAliasChosen(this@SsoWebViewActivity, request, alias) },
                    request.keyTypes,
                    request.principals,
                    request.host,
                    request.port,
                    null
                )
            } catch (t: Throwable) {
                logger.error(TAG, "Error while asking user to choose private key alias: ${t.message}")
                request.ignore()
            }
        }

        // A null alias covers both a cancelled picker and no matching key. Both KeyChain lookups
        // sit inside the try, so any failure to read the key or chain ends in ignore() rather than
        // leaving the request unanswered.
        private fun onCertAliasChosen(activity: SsoWebViewActivity, request: ClientCertRequest, alias: String?) {
            try
            {
                if (alias == null) {
                    activity.logger.debug(TAG,"User did not choose any certificate or there was no matching certificate, ignoring the request...")
                    request.ignore()
                    return
                }

                val cc = KeyChain.getCertificateChain(activity, alias)
                val pk = KeyChain.getPrivateKey(activity, alias)
                request.proceed(pk, cc)
            } catch (e: Exception) {
                activity.logger.error(TAG, "Error while getting private key and certificate chain: ${e.message}")
                request.ignore()
            }
        }

        /**
         * Mask the auth result and context so that when logged they do not show up in plain text.
         *
         * @param url the url to mask
         */
        private fun maskUrl(url: String): String {
            // Runs the URL through VpnUtils.maskData twice, first for the "_result=" marker and
            // then for "ctx=", so log lines hide both values.
            val masked = VpnUtils.maskData(VpnUtils.maskData(url, "_result="), "ctx=")
            return masked
        }

        // Returning true stops the WebView from loading the custom-scheme redirect itself; false
        // lets the load continue. A null URI is not auth-done, leaves the label as it is and
        // returns false.
        private fun handleUri(uri: Uri?): Boolean {
            logger.info(TAG, "Loading uri: ${maskUrl(uri.toString())}")
            val authDone = isAuthDoneUri(uri)
            when {
                authDone -> {
                    logger.verbose(TAG, "handling custom uri from webview client")
                    handledAuthResult = true
                    launchAuthRedirect(uri)
                }
                uri != null -> {
                    displayUrl(uri)
                }
            }
            return authDone
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceErrorCompat
        ) {
            val url = request.url.toString()
            logger.error(TAG, "Error occurred for ${maskUrl(url)} -> ${error.description}")
            super.onReceivedError(view, request, error)
        }

        override fun onSafeBrowsingHit(
            view: WebView,
            request: WebResourceRequest,
            threatType: Int,
            callback: SafeBrowsingResponseCompat
        ) {
            // Only go back to safety when the WebView supports it.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.SAFE_BROWSING_RESPONSE_BACK_TO_SAFETY)) {
                // The true argument asks the WebView to report the hit; the Snackbar tells the
                // user why the page did not open.
                callback.backToSafety(true)
                val message = "Blocked unsafe url: ${request.url}"
                logger.debug(TAG, message)
                Snackbar.make(view, message, Snackbar.LENGTH_LONG).show()
                return
            }

            super.onSafeBrowsingHit(view, request, threatType, callback)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            logger.info(TAG, "Page finished loading: ${maskUrl(url.toString())}")

            super.onPageFinished(view, url)
        }


        // A configured cert provider with a non-blank alias answers the request directly; without
        // either, the user is asked to choose a certificate from KeyChain.
        override fun onReceivedClientCertRequest(view: WebView?, request: ClientCertRequest?) {
            if (request == null) return

            logger.warn(TAG, "Handling client-cert request")

            val certProvider = HttpClientHolder.getInstance().config
            val alias = certProvider?.alias
            if (certProvider == null || alias.isNullOrBlank()) {
                logger.error(TAG, "No client cert available, asking user for it...")
                chooseClientCertAlias(request)
                return
            }

            request.proceed(certProvider.getPrivateKey(alias), certProvider.getCertificateChain(alias))
        }

        override fun onReceivedSslError(
            view: WebView?,
            handler: SslErrorHandler?,
            error: SslError?
        ) {
            // only allow proceeding if
            // 1. consent is received to accept untrusted server-cert
            // 2. the error is SSL_UNTRUSTED
            if (handler != null && error != null && error.primaryError == SslError.SSL_UNTRUSTED && !ConnectionStore.getInstance().isBlockUntrustedEnabled()) {
                val uri = Uri.parse(error.url)
                logger.debug(TAG, "Allowing untrusted server ${uri.host} as per user consent")
                handler.proceed()
            } else {
                logger.error(TAG, "SSL error: $error")
                super.onReceivedSslError(view, handler, error)
            }
        }

        // Returning true keeps the app process alive. The dead WebView cannot be reused, so after
        // a memory kill it is detached and destroyed; in both cases the activity finishes and
        // sign-in must be restarted.
        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            if (!detail.didCrash()) {
                logger.error(TAG, "System killed the WebView rendering process to reclaim memory. Recreating...")

                webView?.run {
                    val webviewContainer =
                        this@SsoWebViewActivity.findViewById<ViewGroup>(R.id.citrixsso_webview_continer)
                    webviewContainer.removeView(this)
                    this.destroy()
                }
                webView = null
                this@SsoWebViewActivity.finish()
                return true // app will not crash
            }

            logger.error(TAG, "The WebView rendering process crashed!")
            this@SsoWebViewActivity.finish()
            return true// returning true prevents crash
        }

        override fun shouldOverrideUrlLoading(
            view: WebView,
            webResourceRequest: WebResourceRequest
        ): Boolean {
            return handleUri(webResourceRequest.url)
        }
    }

    fun isAuthDoneUri(uri: Uri?): Boolean {
        val redirectUri = "citrixsso://${applicationContext.packageName}.nfactorauthdone"
        return uri?.toString()?.startsWith(redirectUri, ignoreCase = true) ?: false
    }

    /**
     * Finishing keeps Back from returning to the sign-in page after the result has been handed on.
     */
    fun launchAuthRedirect(uri: Uri?) {
        val intent = Intent(this, AuthV3RedirectActivity::class.java)
        intent.data = uri
        startActivity(intent)
        finish()
    }

    private fun reportCancelledLogon() {
        if (!handledAuthResult) {
            logger.verbose(TAG, "User cancelled logon attempt")
        }
    }

    private fun clearCookies() {
        logger.warn(TAG, "Clearing webview cookies...")
        // The null callback makes removal fire and forget. CookieManager is shared by every
        // WebView in the app, and calling this in both onCreate and onDestroy makes each sign-in
        // start and end with no stored cookies.
        CookieManager.getInstance().removeAllCookies(null)
    }

    private fun toBaseUrl(uri: Uri): Uri {
        return "${uri.scheme}://${uri.host}${portSuffix(uri.port)}".toUri()
    }

    private fun portSuffix(port: Int): String {
        return when (port) {
            -1, 80, 443 -> ""
            else -> ":$port"
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebSettings(settings: WebSettings) {
        settings.apply {
            @Suppress("SetJavaScriptEnabled")
            javaScriptEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            setSupportZoom(true)
            @Suppress("DEPRECATION")
            builtInZoomControls = true
            displayZoomControls = false

            // Stops scripts from opening new windows without a user gesture.
            javaScriptCanOpenWindowsAutomatically = false

            domStorageEnabled = true
            @Suppress("DEPRECATION")
            databaseEnabled = true

            layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL

            cacheMode = WebSettings.LOAD_DEFAULT

            // Safe browsing and algorithmic darkening are applied only when the installed WebView
            // supports them; elsewhere the defaults stay.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.SAFE_BROWSING_ENABLE)) {
                WebSettingsCompat.setSafeBrowsingEnabled(this, true)
            }

            if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
                WebSettingsCompat.setAlgorithmicDarkeningAllowed(this, true)
            }

            // Builds the agent from the WebView's current default string, so this must run after
            // the other settings and before the first load.
            userAgentString = UserAgent.getSecureAccessUserAgent(userAgentString)
        }
    }

    private fun loadStartUrl(startUrl: String) {
        val uri = startUrl.toUri()
        // The label shows the start host at once, before the first page reports back.
        displayUrl(uri)
        webView?.loadUrl(startUrl)
        webView?.requestFocus()
    }

    private fun displayUrl(uri: Uri) {
        webViewUrl.text = toBaseUrl(uri).toString()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val baseStartUrl = intent.getStringExtra(EXTRA_WEB_VIEW_START_URL)
        // Bails out before inflating the layout, so webView stays null and nothing is loaded.
        if (baseStartUrl.isNullOrEmpty()) {
            logger.error(TAG, "Empty WebView start URL provided, bailing out")
            finish()
            return
        }

        setContentView(R.layout.activity_citrixsso_webview)

        logger.info(TAG, "Inside webview onCreate")
        webViewUrl = findViewById(R.id.citrixsso_webview_url)

        webView = findViewById(R.id.citrixsso_webview)
        // Static setting: it turns off remote debugging for every WebView in the process, not only
        // this one.
        WebView.setWebContentsDebuggingEnabled(false)
        webView?.webViewClient = webViewClient
        configureWebSettings(webView!!.settings)

        val userAgent = webView?.settings?.userAgentString
        logger.warn(TAG,"WebView User-Agent: $userAgent")

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        // Runs before the start URL is loaded so no earlier session cookies reach the server.
        clearCookies()

        safeBrowsingReady = false

        // Where safe browsing can be started, loading waits for its callback; otherwise the page
        // loads at once.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.START_SAFE_BROWSING)) {
            WebViewCompat.startSafeBrowsing(applicationContext) { result ->
                onSafeBrowsingInit(baseStartUrl, result)
            }
        } else {
            loadStartUrl(baseStartUrl)
        }
    }

    /**
     * A failed start still loads the page, just without safe browsing.
     */
    private fun onSafeBrowsingInit(startUrl: String, success: Boolean) {
        safeBrowsingReady = true
        if (!success) {
            logger.debug(TAG, "Unable to initialize safe browsing, proceeding anyway...")
        }

        loadStartUrl(startUrl)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Also runs after launchAuthRedirect finishes the activity; there handledAuthResult is
        // true and nothing is logged as cancelled.
        reportCancelledLogon()
        clearCookies()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The action-bar Up arrow closes the page; with no result handled, onDestroy then logs
            // a cancelled logon.
            android.R.id.home -> {
                this@SsoWebViewActivity.finish()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    companion object {
        private const val TAG = "SsoWebView"
        /**
         * Intent extra key that onCreate reads; callers must supply a non-empty URL or the
         * activity finishes immediately.
         */
        const val EXTRA_WEB_VIEW_START_URL = "citrixsso_web_view_url"
    }

}
