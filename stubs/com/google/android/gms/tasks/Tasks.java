// Stands in for com.google.android.gms.tasks.Tasks (Play services tasks): tasks already complete.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * Offers only forResult; the library's Tasks also makes failed tasks and waits on them.
 */
public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<TResult>() {
            @Override
            public boolean isSuccessful() {
                return true;
            }

            @Override
            public TResult getResult() {
                return result;
            }

            @Override
            public Exception getException() {
                return null;
            }

            @Override
            public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
                new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
                return this;
            }
        };
    }
}
