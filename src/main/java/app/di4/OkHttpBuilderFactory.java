package app.di4;

import bg.a0_2;
import bg.x_2;

import javax.inject.Provider;

import pg.a_2;

public abstract class OkHttpBuilderFactory implements Provider {
   public static a0_2.a_2 provideOkHttpBuilder(x_2 cookieJar, a_2 loggingInterceptor) {
      // Static provider for the OkHttp builder, passed through ob.b_2.c.
      return (a0_2.a_2) ob.b_2.c(NetworkModule.INSTANCE.provideOkHttpBuilder(cookieJar, loggingInterceptor));
   }
}
