package app.gcm;

import android.os.Looper;
import android.os.Message;

import handler.MainThreadHandler;

final class ServiceMessageHandler extends MainThreadHandler {
    final RpcClient rpcClient;

    ServiceMessageHandler(RpcClient rpcClient, Looper looper) {
        super(looper);
        this.rpcClient = rpcClient;
    }

    /**
     * Runs on the given looper's thread and hands every message to the RpcClient.
     */
    @Override
    public final void handleMessage(Message message) {
        RpcClient.dispatchMessage(this.rpcClient, message);
    }
}
