/*
 * Singleton that starts the VPN service, tracks its connection state and relays service messages
 * to TunnelListeners. On a first start, startVpn launches the service with an intent carrying a
 * Messenger built on ServiceMessageHandler. Replies come back through that handler into
 * handleMessage, which dispatches on msg.what. Outgoing commands go through sendMessage, which
 * needs serviceMessenger. That messenger is set only from the replyTo of a connected message and
 * cleared on restart, revoke, error, reconnect while connecting, or a dead service. state follows
 * these steps: CONNECTING after a successful start, CONNECTED or DISCONNECTED whenever the
 * messenger is set or cleared, and DISCONNECTING after a 6001 is sent.
 */
package app.vpn.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.pelvaro.citrixvpn.VpnManager;
import com.pelvaro.vpn.service.CitrixVpnServiceWrapper;
import com.pelvaro.worx.sdk.CtxLog;

import java.util.ArrayList;
import java.util.Iterator;

import tap.analytics.VpnTunnelEventBuilder;

public class VpnController {
    private static final String TAG = "d";
    private static VpnController instance;
    private Messenger clientMessenger;
    private String cookie = null;
    /**
     * Listeners are notified in registration order; addListener skips null and duplicates.
     */
    private final ArrayList listeners = new ArrayList(2);
    /**
     * Null until a 5001 message supplies its replyTo; while it is null, sendMessage sends nothing
     * and returns false.
     */
    private Messenger serviceMessenger;
    private State state;

    public enum State {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING
    }

    private VpnController() {
        this.state = State.DISCONNECTED;
    }

    /**
     * Despite its name, this calls onRevokedChanged on every listener.
     */
    private void notifyConnectionChanged(boolean alwaysOnIsLocked, boolean isRevoked) {
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((TunnelListener) it.next()).onRevokedChanged(alwaysOnIsLocked, isRevoked);
        }
    }

    private void handleAlwaysOnStatus(Message msg) {
        // Only arg2 equal to 1 means on; any other value is read as off.
        boolean alwaysOn = msg.arg2 == 1;
        CtxLog.g(TAG, "Always on status update received: " + alwaysOn);
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((TunnelListener) it.next()).onAlwaysOnChanged(alwaysOn);
        }
    }

    private void notifyShutdown() {
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((TunnelListener) it.next()).onShutdown();
        }
    }

    private void handleRestartRequest() {
        CtxLog.g(TAG, "Restart was requested by the VPN service");
        // Clearing the messenger sets state to DISCONNECTED before listeners get onRestart, so a
        // listener checking isActive sees false.
        updateServiceMessenger(null);
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((TunnelListener) it.next()).onRestart();
        }
    }

    /**
     * While CONNECTING, listeners get onConnecting, the messenger is cleared (state becomes
     * DISCONNECTED) and a failed connection is reported. In any other state, listeners only get
     * onDisconnecting and state is left as it is.
     */
    private void handleReconnect(Bundle data) {
        if (isConnecting()) {
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                ((TunnelListener) it.next()).onConnecting();
            }
            updateServiceMessenger(null);
            reportConnection(data, false);
            return;
        }
        Iterator it2 = this.listeners.iterator();
        while (it2.hasNext()) {
            ((TunnelListener) it2.next()).onDisconnecting();
        }
    }

    private void notifyReset() {
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((TunnelListener) it.next()).onReset();
        }
    }

    private void handleConnected(Message msg, Bundle data) {
        CtxLog.g(TAG, "VPN established");
        // The service's replyTo becomes the channel for all later commands, and state turns
        // CONNECTED before listeners are called.
        updateServiceMessenger(msg.replyTo);
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((TunnelListener) it.next()).onConnected(msg.arg2 == 1);
        }
        reportConnection(data, true);
    }

    private void handleRevoked(Message msg) {
        updateServiceMessenger(null);
        Bundle data = msg.getData();
        // A message without an isRevoked entry is treated as not revoked.
        notifyConnectionChanged(msg.arg2 == 1, data.getBoolean("isRevoked", false));
    }

    private void handleError(Message msg, Bundle data) {
        updateServiceMessenger(null);
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((TunnelListener) it.next()).onError(msg.what);
        }
        reportConnection(data, false);
    }

    /**
     * Unlike the error and revoke paths, this leaves serviceMessenger and state untouched.
     */
    private void handleFullShutdown() {
        CtxLog.g(TAG, "VPN Full shutdown message received");
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((TunnelListener) it.next()).onDisconnected();
        }
    }

    /**
     * The method lock and the inner block both use the class monitor, so only one instance is ever
     * created, even under concurrent first calls.
     */
    public static synchronized VpnController getInstance() {
        VpnController vpnController;
        synchronized (VpnController.class) {
            if (instance == null) {
                instance = new VpnController();
            }
            vpnController = instance;
        }
        return vpnController;
    }

    private void reportConnection(Bundle params, boolean success) {
        VpnTunnelEventBuilder.getInstance().send(success, params);
    }

    private synchronized boolean sendMessage(int msgId, Bundle data) {
        if (this.serviceMessenger == null) {
            return false;
        }
        try {
            CtxLog.g(TAG, "Sending msg to vpn service: " + msgId);
            // The message has no target handler; it is delivered through serviceMessenger.
            Message msg = Message.obtain((Handler) null, msgId);
            if (data != null) {
                msg.setData(data);
            }
            this.serviceMessenger.send(msg);
            // DISCONNECTING is set only after a 6001 send succeeds, not when the send throws.
            if (msgId == 6001) {
                this.state = State.DISCONNECTING;
            }
            return true;
        } catch (RemoteException ex) {
            // A RemoteException clears the messenger, which makes state DISCONNECTED, and
            // listeners get onRevokedChanged with VpnManager's always-on flag and isRevoked false.
            CtxLog.Error(TAG, "VPN service is dead. Sending notification to all listeners");
            updateServiceMessenger(null);
            notifyConnectionChanged(VpnManager.getInstance().isAlwaysOn(), false);
            return false;
        }
    }

    private synchronized void updateServiceMessenger(Messenger msger) {
        this.serviceMessenger = msger;
        if (msger == null) {
            this.state = State.DISCONNECTED;
        } else {
            this.state = State.CONNECTED;
        }
    }

    private ComponentName startForegroundService(Context context, Intent intent) {
        return context.startForegroundService(intent);
    }

    private boolean startVpnService(Context context, Intent intent) {
        // On API 26 and above the service is started in the foreground. A null ComponentName means
        // no service was started, and state then stays as it was.
        ComponentName name = Build.VERSION.SDK_INT >= 26 ? startForegroundService(context, intent) : context.startService(intent);
        if (name != null) {
            this.state = State.CONNECTING;
        }
        return name != null;
    }

    public synchronized void stopTunnel() {
        if (isActive()) {
            CtxLog.Info(TAG, "stopping tunnel...");
            // The result of sendMessage is ignored; without a service messenger, nothing is sent.
            sendMessage(6009, null);
        } else {
            CtxLog.Warning(TAG, "stopTunnel called when not connected");
        }
    }

    public void stopVpnService() {
        if (isActive()) {
            // Whether or not the send succeeds, state ends as DISCONNECTED, so a second call only
            // logs.
            sendMessage(6001, null);
            CtxLog.g(TAG, "stopVpnService called, message sent.");
            this.state = State.DISCONNECTED;
            return;
        }
        CtxLog.g(TAG, "stopVPNService has already been called");
    }

    public synchronized boolean startVpn(Context context, boolean firstStart, Bundle extraParams) {
        boolean isStarted;
        // A first start builds a new handler and Messenger and returns whether the service start
        // resolved. Later starts send 6008 with the extras and return false while no service
        // messenger exists.
        if (firstStart) {
            Intent intent = new Intent(context, CitrixVpnServiceWrapper.class);
            Messenger messenger = new Messenger(new ServiceMessageHandler());
            this.clientMessenger = messenger;
            intent.putExtra("MESSENGER", messenger);
            intent.putExtras(extraParams);
            isStarted = startVpnService(context, intent);
        } else {
            isStarted = sendMessage(6008, extraParams);
        }
        return isStarted;
    }

    public State getState() {
        return this.state;
    }

    synchronized boolean handleMessage(Message msg) {
        CtxLog.g(TAG, "Received message from VPNService: " + msg.what);
        Bundle data = msg.getData();
        // Handled codes return true. Any other code, for example 7001, returns false, so
        // ServiceMessageHandler logs it as unhandled.
        switch (msg.what) {
            case 5001:
                handleConnected(msg, data);
                return true;
            case 5002:
                handleRevoked(msg);
                return true;
            case 5003:
                handleReconnect(data);
                return true;
            case 5004:
                handleFullShutdown();
                return true;
            case 5005:
                notifyShutdown();
                return true;
            case 5006:
                notifyReset();
                return true;
            case 6005:
                handleRestartRequest();
                return true;
            case 6007:
                handleAlwaysOnStatus(msg);
                return true;
            // All of these codes take the error path: the messenger is cleared, listeners get
            // onError, and a failed connection is reported.
            case 7000:
            case 7002:
            case 7003:
            case 7004:
            case 7005:
            case 7006:
            case 7007:
            case 7008:
                handleError(msg, data);
                return true;
            default:
                return false;
        }
    }

    public boolean isActive() {
        // True for CONNECTING and CONNECTED, the two states in which stop and reconnect requests
        // are sent.
        return this.state != State.DISCONNECTED && this.state != State.DISCONNECTING;
    }

    public boolean isConnecting() {
        return this.state == State.CONNECTING;
    }

    public void requestStatusUpdate() {
        // Not synchronized by itself; sendMessage takes the lock, and the result is dropped.
        sendMessage(6006, null);
    }

    public synchronized void reconnectTunnel() {
        if (isActive()) {
            CtxLog.Info(TAG, "reconnecting tunnel...");
            sendMessage(6008, null);
        } else {
            CtxLog.Warning(TAG, "reconnectTunnel called when not connected");
        }
    }

    public boolean sendCookie(String cookie) {
        Bundle params = new Bundle();
        params.putString("COOKIE", cookie);
        // The cookie travels under the key COOKIE; false means no service messenger or a failed
        // send.
        return sendMessage(6004, params);
    }

    public synchronized void addListener(TunnelListener listener) {
        if (listener != null) {
            if (!this.listeners.contains(listener)) {
                this.listeners.add(listener);
            }
        }
    }

    public void requestAlwaysOnStatus() {
        // 6007 is also the incoming code for always-on updates, which handleAlwaysOnStatus
        // handles.
        sendMessage(6007, null);
    }
}
