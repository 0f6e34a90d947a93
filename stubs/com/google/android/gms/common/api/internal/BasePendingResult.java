// Stands in for com.google.android.gms.common.api.internal.BasePendingResult (Play services base): a result
// set once and handed to the callback, whether the callback comes before or after it.
package com.google.android.gms.common.api.internal;

import app.pendingresult.PendingResult;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public abstract class BasePendingResult extends PendingResult {
    private final GoogleApiClient client;
    private Status result;
    private ResultCallback callback;

    protected BasePendingResult(GoogleApiClient client) {
        this.client = client;
    }

    public final void setResult(Status status) {
        ResultCallback ready;
        synchronized (this) {
            if (result != null) {
                throw new IllegalStateException("Results have already been set");
            }
            result = status;
            ready = callback;
        }
        if (ready != null) {
            ready.onResult(status);
        }
    }

    @Override
    public final void setResultCallback(ResultCallback cb) {
        Status ready;
        synchronized (this) {
            callback = cb;
            ready = result;
        }
        if (ready != null) {
            cb.onResult(ready);
        }
    }
}
