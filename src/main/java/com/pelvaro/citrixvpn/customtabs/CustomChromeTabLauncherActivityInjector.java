package com.pelvaro.citrixvpn.customtabs;

/**
 * ActivityComponentImpl implements this by filling CustomChromeTabLauncherActivity's injected fields.
 */
public interface CustomChromeTabLauncherActivityInjector {
    void inject(CustomChromeTabLauncherActivity activity);
}
