package app.customtab;

import android.content.ComponentName;

import java.lang.ref.WeakReference;

/**
 * Holds the callback weakly so this connection does not keep it alive. Once it is collected,
 * connect and disconnect events are dropped.
 */
public final class WeakServiceConnection extends r.e_2 {
    public WeakServiceConnection(ConnectionCallback connectionCallback) {
        super();
        this.callbackRef = new WeakReference<>(connectionCallback);
    }

    @Override
    public void a(ComponentName name, r.c_2 client) {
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
