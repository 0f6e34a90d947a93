/*
 * Handler bound to a caller-supplied Looper; it hands every message, with its client, to
 * RpcClient.dispatchMessage on that looper's thread.
 */
package app.gcm;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class ServiceMessageHandler extends Handler {
    final RpcClient rpcClient;

    ServiceMessageHandler(RpcClient rpcClient, Looper looper) {
        super(looper);
        this.rpcClient = rpcClient;
    }

    @Override
    public final void handleMessage(Message message) {
        RpcClient.dispatchMessage(this.rpcClient, message);
    }
}
