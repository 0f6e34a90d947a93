// Stand-in for androidx.webkit's WebViewCompat: Safe Browsing start-up, reported as not started.
package androidx.webkit;

import android.content.Context;
import android.webkit.ValueCallback;

public final class WebViewCompat {
    private WebViewCompat() {
    }

    public static void startSafeBrowsing(Context context, ValueCallback<Boolean> callback) {
        if (callback != null) {
            callback.onReceiveValue(false);
        }
    }
}
