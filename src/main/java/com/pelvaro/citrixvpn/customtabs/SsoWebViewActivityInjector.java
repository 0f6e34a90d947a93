package com.pelvaro.citrixvpn.customtabs;

/**
 * ActivityComponentImpl implements this by filling SsoWebViewActivity's injected fields.
 */
public interface SsoWebViewActivityInjector {
    void inject(SsoWebViewActivity activity);
}
