/*
 * Throwable with a null message and no cause; not an Exception.
 */
package app.exception;

public final class EmptyException extends Throwable {
    public EmptyException() {
        super((String) null);
    }
}
