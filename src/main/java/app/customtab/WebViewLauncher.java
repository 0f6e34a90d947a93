/*
 * Implements WebViewFallback by opening a URI in WebViewActivity, passing the URL string, auth
 * type and store URL as intent extras.
 */
package app.customtab;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pelvaro.authmanagerlite.customtab.WebViewActivity;
import com.pelvaro.authmanagerlite.data.model.AuthType;

public final class WebViewLauncher implements WebViewFallback {

    @Override
    public void openInWebView(Context context, Uri uri, AuthType authType, String storeUrl) {
        Intent intent = new Intent(context, WebViewActivity.class);
        // Needed when context is not an Activity, such as an application context; the activity
        // starts in a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("web_view_url", uri.toString());
        intent.putExtra("auth_type", authType);
        intent.putExtra("extra_store_url", storeUrl);
        context.startActivity(intent);
    }
}
