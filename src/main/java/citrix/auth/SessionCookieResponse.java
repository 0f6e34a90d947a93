/*
 * Wraps one AuthError set at construction; its Success case carries the session cookie.
 */
package citrix.auth;

public final class SessionCookieResponse {
    private final AuthError result;

    public SessionCookieResponse(AuthError result) {
        this.result = result;
    }

    public final AuthError getResult() {
        return this.result;
    }
}
