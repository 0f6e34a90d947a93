package citrix.auth;

public interface AuthStateCallback {
    /**
     * Receives each state an AuthV3 sign-in reaches.
     */
    void onAuthStateChanged(AuthState state);
}
