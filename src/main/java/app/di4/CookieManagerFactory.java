package app.di4;

import java.net.CookieManager;

import javax.inject.Provider;

public abstract class CookieManagerFactory implements Provider {
   public static CookieManager provideCookieManager() {
      // Static provider for a new CookieManager, passed through ob.b_2.c.
      return (CookieManager) ob.b_2.c(NetworkModule.INSTANCE.provideCookieManager());
   }
}
