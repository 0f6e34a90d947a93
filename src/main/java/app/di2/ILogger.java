package app.di2;

/**
 * The WH container's unnamed logger binding; DefaultProvider takes every default.
 */
public interface ILogger {
}
