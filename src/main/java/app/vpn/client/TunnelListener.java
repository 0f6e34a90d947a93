/*
 * Callbacks VpnController sends to each registered listener as service messages arrive. Only
 * onReset has a default empty body.
 */
package app.vpn.client;

public interface TunnelListener {
    void onAlwaysOnChanged(boolean alwaysOn);

    void onConnected(boolean alwaysOn);

    void onConnecting();

    void onDisconnected();

    void onDisconnecting();

    void onError(int code);

    void onRestart();

    void onRevokedChanged(boolean alwaysOn, boolean isRevoked);

    default void onReset() {
    }

    void onShutdown();
}
