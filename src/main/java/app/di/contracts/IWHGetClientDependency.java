package app.di.contracts;

/**
 * Hands the WH container the host's client dependency (AML passes its CookieJarHolder).
 */
public interface IWHGetClientDependency {
    WHClientDependencyContract getClientDependency();
}
