/*
 * Throwable carrying only a message; it extends Throwable, not Exception.
 */
package app.exception;

public final class MessageException extends Throwable {
    public MessageException(String message) {
        super(message);
    }
}
