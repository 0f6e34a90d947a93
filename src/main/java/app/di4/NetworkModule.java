/*
 * Builds the HTTP pieces: a cookie manager, a cookie jar over it, a redacting logging interceptor,
 * and an OkHttp builder that combines them.
 */
package app.di4;

import okhttp3.OkHttpClient;
import okhttp3.JavaNetCookieJar;

import kotlin.jvm.internal.Intrinsics;

import java.net.CookieManager;
import java.util.concurrent.TimeUnit;

import okhttp3.logging.HttpLoggingInterceptor;

public final class NetworkModule {
    public static final NetworkModule INSTANCE = new NetworkModule();

    private NetworkModule() { }

    public final JavaNetCookieJar provideCookieJar(CookieManager cookieManager) {
        Intrinsics.checkNotNullParameter(cookieManager, "cookieManager");
        return new JavaNetCookieJar(cookieManager);
    }

    public final CookieManager provideCookieManager() {
        // Each call returns a new manager, so cookies are shared only among jars built from the
        // same instance.
        return new CookieManager();
    }

    public final HttpLoggingInterceptor provideLoggingInterceptor() {
        return new HttpLoggingInterceptor(new CookieRedactingLogger());
    }

    public final OkHttpClient.Builder provideOkHttpBuilder(JavaNetCookieJar cookieJar, HttpLoggingInterceptor loggingInterceptor) {
        Intrinsics.checkNotNullParameter(cookieJar, "cookieJar");
        Intrinsics.checkNotNullParameter(loggingInterceptor, "loggingInterceptor");
        // This changes the interceptor passed in; as a network interceptor it logs headers as they
        // are sent, including cookies the jar added.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.HEADERS);
        // Redirects are not followed, so 3xx responses reach the caller.
        return new OkHttpClient.Builder().cookieJar(cookieJar).addNetworkInterceptor(loggingInterceptor).readTimeout(30L, TimeUnit.SECONDS).followRedirects(false);
    }
}
