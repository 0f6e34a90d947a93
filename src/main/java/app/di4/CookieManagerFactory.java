package app.di4;

import java.net.CookieManager;

import javax.inject.Provider;
import dagger.internal.Preconditions;

public abstract class CookieManagerFactory implements Provider {
   public static CookieManager provideCookieManager() {
      // Static provider for a new CookieManager, passed through Preconditions.checkNotNullFromProvides.
      return (CookieManager) Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideCookieManager());
   }
}
