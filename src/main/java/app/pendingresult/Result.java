/*
 * Contract for any outcome object that reports its state as a Status.
 */
package app.pendingresult;

import com.google.android.gms.common.api.Status;

public interface Result {
    Status getStatus();
}
