package app.di2;

/**
 * The cookie-jar source HttpClientProvider looks up by type.
 */
public interface CookieJarProvider {
}
