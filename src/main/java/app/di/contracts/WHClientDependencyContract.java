package app.di.contracts;

/**
 * The host's client dependency as the WH container keeps it.
 */
public interface WHClientDependencyContract {
}
