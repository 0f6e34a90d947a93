package com.pelvaro.citrixvpn.customtabs

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.log.Logger2

private const val TAG = "CustomTabsHelper"

/**
 * Finds the browser that offers a Custom Tabs service: the default browser when it does, else the
 * first one that does. Null means no browser does, and the sign-in falls back to the web view.
 */
class CustomTabsHelper(private val logger: Logger2) {
    fun findCustomTabsPackage(context: Context): String? {
        val pm = context.packageManager
        val viewIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"))
        val defaultBrowser = pm.resolveActivity(viewIntent, 0)?.activityInfo?.packageName
        val supporting = pm.queryIntentActivities(viewIntent, 0).map { it.activityInfo.packageName }.filter {
            pm.resolveService(Intent("android.support.customtabs.action.CustomTabsService").setPackage(it), 0) != null
        }
        val chosen = if (defaultBrowser in supporting) defaultBrowser else supporting.firstOrNull()
        logger.verbose(TAG, "Custom tab package: $chosen")
        return chosen
    }
}
