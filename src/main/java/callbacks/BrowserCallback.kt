package callbacks

import android.net.http.SslError
import android.webkit.WebView

/**
 * What the browser's web view reports to BrowserView: loading, progress, the URL, security and errors.
 */
interface BrowserCallback {
    fun onReceivedError(errorDescription: String)

    fun onReceivedSslError(error: SslError)

    fun onProgressChanged(view: WebView?, newProgress: Int)

    fun onUrlChanged(url: String?)

    fun setSecure(flag: Boolean)

    fun onPageStarted(url: String?)

    fun onPageFinished(url: String?)
}
