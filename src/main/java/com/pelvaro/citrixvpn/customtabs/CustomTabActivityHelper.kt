package com.pelvaro.citrixvpn.customtabs

import android.app.Activity
import android.net.Uri
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import features.FeatureFlagReader
import app.customtab.ConnectionCallback
import app.customtab.CustomTabConnectionListener
import app.customtab.WeakServiceConnection
import app.customtab.WebViewFallback
import app.log.Logger2

private const val TAG = "CustomTabActivityHelper"

/**
 * Tracks one bound Custom Tabs service. A null client means not connected, and the session is
 * valid only while connected.
 */
class CustomTabActivityHelper(private val logger: Logger2, private val featureFlagReader: FeatureFlagReader) :
    ConnectionCallback {
    private var session: CustomTabsSession? = null
    private var client: CustomTabsClient? = null
    private var connection: CustomTabsServiceConnection? = null
    private var callback: CustomTabConnectionListener? = null

    /**
     * Creates or retrieves an existing CustomTabsSession.
     *
     * @return a CustomTabsSession, or null if [CustomTabsClient] is not connected.
     */
    val customTabsSession: CustomTabsSession?
        get() {
            // Drops the session whenever there is no client, so a session from an earlier
            // connection is never returned. Otherwise one session is created lazily per
            // connection.
            if (null == this.client) {
                session = null
            } else if (null == session) {
                session = client?.newSession(null)
                return session
            }
            return session
        }

    override fun onConnected(client: CustomTabsClient) {
        logger.verbose(TAG, "CCT service connected")
        this.client = client
        // Warm up the client
        this.client?.warmup(0L)
        callback?.onConnected()
    }

    override fun onDisconnected() {
        logger.verbose(TAG, "CCT service disconnected")
        client = null
        session = null
        callback?.onDisconnected()
    }

    fun launchUrl(
        packageName: String?,
        activity: Activity,
        customTabsIntent: CustomTabsIntent,
        uri: Uri,
        requestCode: Int,
        webViewFallback: WebViewFallback?
    ) {
        val isForceUseWebView = featureFlagReader.flags.isWebViewForced
        // Falls back when there is no provider package or WebView is forced by flag. A null
        // fallback means nothing is launched.
        if (packageName == null || isForceUseWebView) {
            logger.verbose(
                TAG, "package name is null or force use of WebView is $isForceUseWebView, " +
                        "falling back to webview"
            )

            webViewFallback?.openInWebView(activity, uri, null, null)
            return
        }

        // Pins the intent to the chosen provider so another browser cannot handle it.
        customTabsIntent.intent.setPackage(packageName)
        customTabsIntent.launchUrl(activity, uri)
    }

    /**
     * Binds custom tab service on current activity
     *
     * @param packageName package of chosen custom tab provider
     * @param activity current activity
     */
    fun bindCustomTabService(packageName: String?, activity: Activity) {
        // Skips binding while already connected or bound, or with no provider. The connection is
        // stored first so unbindCustomTabService can release it.
        if (null != client || null != connection) return
        if (packageName == null) return
        val ret = WeakServiceConnection(this)
        connection = ret
        CustomTabsClient.bindCustomTabsService(activity, packageName, ret)
    }

    /**
     * Unbinds custom tab service from the current activity.
     *
     * @param activity current activity.
     */
    fun unbindCustomTabService(activity: Activity) {
        // Does nothing if nothing was bound. Clearing state here keeps a later bind from being
        // skipped.
        val cnx = connection ?: return
        activity.unbindService(cnx)
        client = null
        session = null
        connection = null
    }

    /**
     * Sets callback for Custom-Tab client
     * @param callback replaces the existing one
     */
    fun setCallback(callback: CustomTabConnectionListener?) {
        this.callback = callback
    }
}
