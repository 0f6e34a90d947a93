/*
 * Throwable with a message and a cause; it is not an Exception.
 */
package app.exception;

public final class CausedException extends Throwable {
    public CausedException(String message, Throwable cause) {
        super(message, cause);
    }
}
