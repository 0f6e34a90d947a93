/*
 * Throwable pairing a message with a wrapped cause; not an Exception.
 */
package app.exception;

public final class WrappedException extends Throwable {
    public WrappedException(String message, Throwable error) {
        super(message, error);
    }
}
