/*
 * Lets generated injection code get a new HttpLoggingInterceptor from NetworkModule, backed by
 * CookieRedactingLogger; the OkHttp builder provider sets its level later.
 */
package app.di4;

import javax.inject.Provider;

import okhttp3.logging.HttpLoggingInterceptor;
import dagger.internal.Preconditions;

public abstract class LoggingInterceptorFactory implements Provider {
   public static HttpLoggingInterceptor provideLoggingInterceptor() {
      // Static provider for the logging interceptor, passed through Preconditions.checkNotNullFromProvides.
      return (HttpLoggingInterceptor) Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideLoggingInterceptor());
   }
}
