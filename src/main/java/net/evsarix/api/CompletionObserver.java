/*
 * An observer whose completion and error callbacks do nothing, leaving subclasses only onNext.
 */
package net.evsarix.api;

import io.reactivex.observers.DisposableObserver;

public abstract class CompletionObserver extends DisposableObserver {
    @Override
    public void onComplete() {
    }

    @Override
    public void onError(Throwable th) {
    }
}
