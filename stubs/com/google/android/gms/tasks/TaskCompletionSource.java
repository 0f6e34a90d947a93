// Stands in for com.google.android.gms.tasks.TaskCompletionSource (Play services tasks): a task its owner completes.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class TaskCompletionSource<TResult> {
    private final List<OnCompleteListener<TResult>> listeners = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    private final Task<TResult> task = new Task<TResult>() {
        @Override
        public boolean isSuccessful() {
            synchronized (listeners) {
                return complete && exception == null;
            }
        }

        @Override
        public TResult getResult() {
            // Before completion this returns null, where the library throws IllegalStateException;
            // a failure is wrapped in IllegalStateException here rather than the library's
            // RuntimeExecutionException.
            synchronized (listeners) {
                if (exception != null) {
                    throw new IllegalStateException(exception);
                }
                return result;
            }
        }

        @Override
        public Exception getException() {
            synchronized (listeners) {
                return exception;
            }
        }

        @Override
        public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
            synchronized (listeners) {
                if (!complete) {
                    listeners.add(listener);
                    return this;
                }
            }
            new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
            return this;
        }
    };

    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult value) {
        if (!complete(value, null)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    public boolean trySetException(Exception e) {
        return complete(null, e);
    }

    private boolean complete(TResult value, Exception e) {
        List<OnCompleteListener<TResult>> waiting;
        synchronized (listeners) {
            if (complete) {
                return false;
            }
            complete = true;
            result = value;
            exception = e;
            waiting = new ArrayList<>(listeners);
            listeners.clear();
        }
        Handler main = new Handler(Looper.getMainLooper());
        for (OnCompleteListener<TResult> listener : waiting) {
            main.post(() -> listener.onComplete(task));
        }
        return true;
    }
}
