package app.provider;

import okhttp3.CookieJar;

/**
 * Single-method supplier of a CookieJar.
 */
public interface TypedSupplier {
    CookieJar get();
}
