/*
 * Wraps an already known Status in a StatusPendingResult that is complete from the start.
 */
package app.pendingresult;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.internal.BasePendingResult;
import com.google.android.gms.common.api.internal.StatusPendingResult;
import com.google.common.base.Preconditions;

public abstract class PendingResults {
    public static PendingResult immediatePendingResult(Status status, GoogleApiClient client) {
        // A null status fails here with a NullPointerException before any result object is built.
        Preconditions.checkNotNull(status, "Result must not be null");
        BasePendingResult pendingResult = new StatusPendingResult(client);
        pendingResult.setResult(status);
        return pendingResult;
    }
}
