/*
 * Task continuation for RPC results. A successful task yields its result as a Bundle. A failed one
 * logs its exception at debug level and throws an IOException with message SERVICE_NOT_AVAILABLE,
 * keeping the task's exception as the cause.
 */
package app.gcm;

import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

public final class RpcResponseParser
        implements Continuation {
    public static final RpcResponseParser INSTANCE = new RpcResponseParser();

    private RpcResponseParser() {
    }

    @Override
    public final Object then(Task response)
            throws IOException {
        if (response.isSuccessful()) {
            return (Bundle) response.getResult();
        }
        if (Log.isLoggable("Rpc", 3)) {
            String str = String.valueOf(response.getException());
            int i = str.length();
            // 22 is the length of the fixed prefix appended next, so the builder is sized for
            // prefix plus message.
            StringBuilder builder = new StringBuilder(i + 22);
            builder.append("Error making request: ").append(str);
            Log.d("Rpc", builder.toString());
        }
        throw new IOException("SERVICE_NOT_AVAILABLE", response.getException());
    }
}
