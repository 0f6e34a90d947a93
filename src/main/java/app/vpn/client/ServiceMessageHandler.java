/*
 * Passes every incoming message to the VpnController singleton. Only messages the controller
 * reports as unhandled are logged and sent to Handler's default handling.
 */
package app.vpn.client;

import android.os.Handler;
import android.os.Message;

import com.pelvaro.worx.sdk.CtxLog;

public class ServiceMessageHandler extends Handler {
    private static final String TAG = "b";

    @Override
    public synchronized void handleMessage(Message msg) {
        if (!VpnController.getInstance().handleMessage(msg)) {
            CtxLog.Critical(TAG, "Unhandled message from VpnService : " + msg.what);
            super.handleMessage(msg);
        }
    }
}
