package com.pelvaro.citrixvpn.customtabs

import android.content.Context
import android.net.Uri

/**
 * Builds the URL the sign-in tab opens: the gateway's start URL, told where to send the result
 * (the app's own citrixsso scheme, which AuthV3RedirectActivity receives).
 */
class CustomTabsLauncher(private val context: Context) {
    fun getAuthUrl(startUrl: String): String =
        Uri.parse(startUrl).buildUpon()
            .appendQueryParameter("redirect_uri", "citrixsso://${context.packageName}.nfactorauthdone")
            .build().toString()
}
