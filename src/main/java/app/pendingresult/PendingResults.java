package app.pendingresult;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

import q7.k_2;

import s7.g_2;

public abstract class PendingResults {
    /**
     * Builds a result for the given client and sets the given status on it before returning it.
     */
    public static PendingResult immediatePendingResult(Status status, com.google.android.gms.common.api.c_2 client) {
        g_2.j(status, "Result must not be null");
        BasePendingResult pendingResult = new k_2(client);
        pendingResult.e(status);
        return pendingResult;
    }
}
