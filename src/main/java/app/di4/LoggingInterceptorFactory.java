package app.di4;

import javax.inject.Provider;

import pg.a_2;

public abstract class LoggingInterceptorFactory implements Provider {
   public static a_2 provideLoggingInterceptor() {
      // Static provider for the logging interceptor, passed through ob.b_2.c.
      return (a_2) ob.b_2.c(NetworkModule.INSTANCE.provideLoggingInterceptor());
   }
}
