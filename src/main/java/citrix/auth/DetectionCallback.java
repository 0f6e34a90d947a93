package citrix.auth;

public interface DetectionCallback {
    /**
     * Receives the AuthV3 start path the gateway offers, or null when it offers none.
     */
    void onDetected(String startPath);
}
