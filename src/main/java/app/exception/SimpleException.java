/*
 * Throwable carrying just a message; a catch of Exception misses it.
 */
package app.exception;

public final class SimpleException extends Throwable {
    public SimpleException(String message) {
        super(message);
    }
}
