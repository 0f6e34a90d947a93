package browser

import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import callbacks.BrowserCallback

/**
 * Reports the web view's page loads, errors and certificate state to the browser view.
 */
open class BrowserWebViewClient(private val callback: BrowserCallback) : WebViewClient() {
    private var customUrlHandling = false

    /**
     * With custom URL handling on, URLs outside http and https are left to the owner and not
     * loaded in the view.
     */
    fun setCustomUrlHandling(flag: Boolean) {
        customUrlHandling = flag
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean =
        customUrlHandling && request?.url?.scheme !in listOf("http", "https")

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        callback.setSecure(url?.startsWith("https:") == true)
        callback.onPageStarted(url)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        callback.onPageFinished(url)
    }

    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        callback.onReceivedError(description ?: "")
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError) {
        handler?.cancel()
        callback.setSecure(false)
        callback.onReceivedSslError(error)
    }
}
