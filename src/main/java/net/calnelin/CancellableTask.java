/*
 * Base for tasks whose future cancels the task itself before marking the future cancelled, so
 * cancelling through an executor also stops the task's own work.
 */
package net.calnelin;

import java.io.IOException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;

public abstract class CancellableTask implements CancellableCallable {

    @Override
    public RunnableFuture toFuture() {
        return new FutureTask(this) {
            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                // An IOException from the task's cancel is ignored and the future is still
                // cancelled; any other throwable cancels the future first and then propagates.
                try {
                    CancellableTask.this.cancel();
                } catch (IOException ex) {
                } catch (Throwable t) {
                    super.cancel(mayInterruptIfRunning);
                    throw t;
                }
                return super.cancel(mayInterruptIfRunning);
            }
        };
    }
}
