/*
 * Abstract handle through which a Status outcome is delivered to a callback set with
 * setResultCallback.
 */
package app.pendingresult;

import com.google.android.gms.common.api.Status;

public abstract class PendingResult {

    public abstract void setResultCallback(ResultCallback cb);

    public interface ResultCallback {

        void onResult(Status status);
    }
}
