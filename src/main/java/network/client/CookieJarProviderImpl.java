/*
 * Supplies one shared OkHttp CookieJar backed by a java.net CookieManager that accepts every
 * cookie, so each get call returns the same jar and cookie store.
 */
package network.client;

import app.provider.TypedSupplier;

import okhttp3.CookieJar;
import okhttp3.JavaNetCookieJar;

import java.net.CookieManager;
import java.net.CookiePolicy;

public final class CookieJarProviderImpl implements TypedSupplier {
    private final CookieManager cookieManager = new CookieManager();
    private final JavaNetCookieJar cookieJarWrapper = new JavaNetCookieJar(cookieManager);

    public CookieJarProviderImpl() {
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
    }

    @Override
    public CookieJar get() {
        return this.cookieJarWrapper;
    }
}
