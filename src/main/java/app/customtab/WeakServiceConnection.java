/*
 * Forwards Custom Tabs service connect and disconnect notifications to a ConnectionCallback. The
 * callback is held only through a weak reference, so the connection does not keep the callback's
 * owner alive.
 */
package app.customtab;

import android.content.ComponentName;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;

import java.lang.ref.WeakReference;

public final class WeakServiceConnection extends CustomTabsServiceConnection {
    public WeakServiceConnection(ConnectionCallback connectionCallback) {
        super();
        this.callbackRef = new WeakReference<>(connectionCallback);
    }

    @Override
    public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
        // If the callback has been garbage-collected, the client is dropped without any notice.
        ConnectionCallback callback = callbackRef != null ? (ConnectionCallback) this.callbackRef.get() : null;
        if (callback != null) {
            callback.onConnected(client);
        }

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        ConnectionCallback callback = callbackRef != null ? (ConnectionCallback) this.callbackRef.get() : null;
        if (callback != null) {
            callback.onDisconnected();
        }

    }

    private WeakReference callbackRef;
}
