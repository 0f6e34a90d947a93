package app.di4;

import bg.a0_2;
import bg.x_2;

import dd.m_2;

import java.net.CookieManager;
import java.util.concurrent.TimeUnit;

import pg.a_2;

public final class NetworkModule {
    public static final NetworkModule INSTANCE = new NetworkModule();

    private NetworkModule() { }

    public final x_2 provideCookieJar(CookieManager cookieManager) {
        m_2.f(cookieManager, "cookieManager");
        return new x_2(cookieManager);
    }

    public final CookieManager provideCookieManager() {
        return new CookieManager();
    }

    public final a_2 provideLoggingInterceptor() {
        return new a_2(new CookieRedactingLogger());
    }

    /**
     * The level is set on the interceptor that was passed in, so it also changes for any other
     * holder of that instance.
     */
    public final a0_2.a_2 provideOkHttpBuilder(x_2 cookieJar, a_2 loggingInterceptor) {
        m_2.f(cookieJar, "cookieJar");
        m_2.f(loggingInterceptor, "loggingInterceptor");
        // Headers get logged, so CookieRedactingLogger masks cookie and authorization values
        // first.
        loggingInterceptor.c(a_2.a_3.HEADERS);
        return new a0_2.a_2().g(cookieJar).b(loggingInterceptor).O(30L, TimeUnit.SECONDS).i(false);
    }
}
