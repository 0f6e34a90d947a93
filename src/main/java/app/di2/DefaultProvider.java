/*
 * Declares an empty final class that implements the ILogger interface.
 */
package app.di2;

public final class DefaultProvider implements ILogger {
}
