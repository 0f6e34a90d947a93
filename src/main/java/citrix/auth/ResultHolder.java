/*
 * Wraps one AuthResult, set at construction and returned unchanged by getResult.
 */
package citrix.auth;

public final class ResultHolder {
    private final AuthResult result;

    public ResultHolder(AuthResult result) {
        this.result = result;
    }

    public final AuthResult getResult() {
        return this.result;
    }
}
