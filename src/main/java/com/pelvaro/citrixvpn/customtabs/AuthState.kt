package com.pelvaro.citrixvpn.customtabs

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.customtab.WebViewFallback
import com.pelvaro.authmanagerlite.data.model.AuthType

/**
 * Opens the sign-in page in SsoWebViewActivity when no Custom Tab can be used.
 */
class AuthState : WebViewFallback {
    override fun openInWebView(context: Context, uri: Uri, authType: AuthType?, storeUrl: String?) {
        val intent = Intent(context, SsoWebViewActivity::class.java)
        intent.putExtra(SsoWebViewActivity.EXTRA_WEB_VIEW_START_URL, uri.toString())
        context.startActivity(intent)
    }
}
