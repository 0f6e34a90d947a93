package browser

import android.webkit.WebChromeClient
import android.webkit.WebView
import callbacks.BrowserCallback

/**
 * Reports the web view's load progress to the browser view.
 */
class BrowserChromeClient(private val callback: BrowserCallback) : WebChromeClient() {
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        callback.onProgressChanged(view, newProgress)
    }
}
