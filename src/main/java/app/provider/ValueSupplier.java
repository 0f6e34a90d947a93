package app.provider;

import okhttp3.OkHttpClient;

/**
 * Single-method supplier of a OkHttpClient.
 */
public interface ValueSupplier {
    OkHttpClient get();
}
