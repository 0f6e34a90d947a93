/*
 * Static provider that passes the injected cookie jar and logging interceptor to NetworkModule and
 * returns its configured OkHttp builder, failing at once if the module returns null.
 */
package app.di4;

import okhttp3.OkHttpClient;
import okhttp3.JavaNetCookieJar;

import javax.inject.Provider;

import okhttp3.logging.HttpLoggingInterceptor;
import dagger.internal.Preconditions;

public abstract class OkHttpBuilderFactory implements Provider {
   public static OkHttpClient.Builder provideOkHttpBuilder(JavaNetCookieJar cookieJar, HttpLoggingInterceptor loggingInterceptor) {
      // Static provider for the OkHttp builder, passed through Preconditions.checkNotNullFromProvides.
      return (OkHttpClient.Builder) Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideOkHttpBuilder(cookieJar, loggingInterceptor));
   }
}
