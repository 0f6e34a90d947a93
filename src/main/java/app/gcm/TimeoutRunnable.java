package app.gcm;

import android.util.Log;

import java.io.IOException;

import rpc.RpcCallback;

public final class TimeoutRunnable
        implements Runnable {
    public final RpcCallback callback;

    public TimeoutRunnable(RpcCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Logs only when onFailure returns true for the timeout.
        if (this.callback.onFailure(new IOException("TIMEOUT"))) {
            Log.w("Rpc", "No response");
        }
    }
}
