package app.customtab;

/**
 * Receives connection events forwarded by WeakServiceConnection.
 */
public interface ConnectionCallback {
    void onConnected(r.c_2 client);

    void onDisconnected();
}
