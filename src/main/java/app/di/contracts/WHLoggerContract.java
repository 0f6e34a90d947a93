package app.di.contracts;

/**
 * The WH container's logger.
 */
public interface WHLoggerContract {
}
