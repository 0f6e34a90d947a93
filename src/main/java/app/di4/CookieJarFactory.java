package app.di4;

import okhttp3.JavaNetCookieJar;

import java.net.CookieManager;

import javax.inject.Provider;
import dagger.internal.Preconditions;

public abstract class CookieJarFactory implements Provider {
   public static JavaNetCookieJar provideCookieJar(CookieManager cookieManager) {
      // Static provider for the cookie jar from NetworkModule, passed through Preconditions.checkNotNullFromProvides.
      return (JavaNetCookieJar) Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideCookieJar(cookieManager));
   }
}
