package app.provider;

/**
 * Holds the cookie-jar supplier that AML HTTP clients use.
 */
public interface CookieJarProviderHolder {
    TypedSupplier getProvider();
}
