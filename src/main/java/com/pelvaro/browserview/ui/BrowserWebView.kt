/*
 * Extends WebView so that each loadUrl call, with or without extra headers, reports its URL to a
 * registered BrowserCallback after the load is requested. BrowserView registers itself here and
 * uses these reports to update its address bar.
 */
package com.pelvaro.browserview.ui

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import callbacks.BrowserCallback

open class BrowserWebView : WebView {
    private var browserCallback: BrowserCallback? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun loadUrl(url: String) {
        super.loadUrl(url)
        // Reports the URL as given, before the page has loaded or redirected.
        browserCallback?.onUrlChanged(url)
    }

    fun setBrowserCallback(callback: BrowserCallback?) {
        browserCallback = callback
    }

    override fun loadUrl(
        url: String,
        additionalHttpHeaders: MutableMap<String, String>
    ) {
        super.loadUrl(url, additionalHttpHeaders)
        browserCallback?.onUrlChanged(url)
    }
}
