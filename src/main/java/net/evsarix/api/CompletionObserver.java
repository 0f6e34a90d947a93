package net.evsarix.api;

import jc.b_2;

public abstract class CompletionObserver extends b_2 {
    @Override
    public void onComplete() {
    }

    @Override
    public void onError(Throwable th) {
    }
}
