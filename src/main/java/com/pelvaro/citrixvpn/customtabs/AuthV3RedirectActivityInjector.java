package com.pelvaro.citrixvpn.customtabs;

/**
 * ActivityComponentImpl implements this by filling AuthV3RedirectActivity's injected fields.
 */
public interface AuthV3RedirectActivityInjector {
    void inject(AuthV3RedirectActivity activity);
}
