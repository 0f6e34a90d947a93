/*
 * Declares the one hook the custom tab launcher calls with the URI, auth type and store URL when
 * it has no browser package to use.
 */
package app.customtab;

import android.content.Context;
import android.net.Uri;

import com.pelvaro.authmanagerlite.data.model.AuthType;

/**
 * Falls back to opening a webview
 */
public interface WebViewFallback {
  void openInWebView(
          Context context,
          Uri uri,
          AuthType authType,
          String storeUrl);
}
