package network.client;

import app.provider.TypedSupplier;

import bg.n_2;
import bg.x_2;

import java.net.CookieManager;
import java.net.CookiePolicy;

public final class CookieJarProviderImpl implements TypedSupplier {
    /**
     * get returns this one wrapper every time, and it is built around this instance's single
     * CookieManager.
     */
    private final CookieManager cookieManager = new CookieManager();
    private final x_2 cookieJarWrapper = new x_2(cookieManager);

    public CookieJarProviderImpl() {
        // ACCEPT_ALL stores cookies from any host, not only from the request's origin server.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
    }

    @Override
    public n_2 get() {
        return this.cookieJarWrapper;
    }
}
