/*
 * Single-method callback that hands back the AuthState an authentication attempt ends with.
 */
package citrix.auth;

public interface AuthCallback {
    void onResult(AuthState successState);
}
