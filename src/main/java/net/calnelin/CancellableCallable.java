/*
 * A Callable that builds its own RunnableFuture and can be cancelled directly, which may fail with
 * IOException.
 */
package net.calnelin;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.RunnableFuture;

interface CancellableCallable extends Callable {
    RunnableFuture toFuture();

    void cancel() throws IOException;
}
