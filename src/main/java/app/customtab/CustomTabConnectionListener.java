package app.customtab;

/**
 * Interface for the customtab connection states.
 * It allows registering a callback for connection state changes.
 */
public interface CustomTabConnectionListener {
    /**
     * Triggered when the custom tab service is connected.
     */
    void onConnected();

    /**
     * Triggered when the custom tab service is disconnected.
     */
    void onDisconnected();
}
