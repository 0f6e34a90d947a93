/*
 * Runnable that fails a pending task with an IOException reading TIMEOUT. If the task already
 * completed, trySetException leaves it unchanged.
 */
package app.gcm;

import android.util.Log;

import java.io.IOException;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class TimeoutRunnable
        implements Runnable {
    public final TaskCompletionSource callback;

    public TimeoutRunnable(TaskCompletionSource callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Logs only when trySetException returns true for the timeout.
        if (this.callback.trySetException(new IOException("TIMEOUT"))) {
            Log.w("Rpc", "No response");
        }
    }
}
