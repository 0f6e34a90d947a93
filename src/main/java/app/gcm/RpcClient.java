package app.gcm;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;

/**
 * Requests to the messaging service that wait for a reply, by message id.
 */
final class RpcClient {
    final Map<String, TaskCompletionSource<Bundle>> pending = new HashMap<>();

    /**
     * A reply intent completes the request with the same "google.message_id" with its extras.
     */
    static void dispatchMessage(RpcClient client, Message message) {
        if (!(message.obj instanceof Intent)) {
            Log.w("Rpc", "Dropping invalid message");
            return;
        }
        Intent intent = (Intent) message.obj;
        String id = intent.getStringExtra("google.message_id");
        TaskCompletionSource<Bundle> request;
        synchronized (client.pending) {
            request = client.pending.remove(id);
        }
        if (request == null) {
            Log.w("Rpc", "Missing callback for " + id);
            return;
        }
        request.setResult(intent.getExtras());
    }
}
