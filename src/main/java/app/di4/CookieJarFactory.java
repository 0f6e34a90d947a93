package app.di4;

import bg.x_2;

import java.net.CookieManager;

import javax.inject.Provider;

public abstract class CookieJarFactory implements Provider {
   public static x_2 provideCookieJar(CookieManager cookieManager) {
      // Static provider for the cookie jar from NetworkModule, passed through ob.b_2.c.
      return (x_2) ob.b_2.c(NetworkModule.INSTANCE.provideCookieJar(cookieManager));
   }
}
