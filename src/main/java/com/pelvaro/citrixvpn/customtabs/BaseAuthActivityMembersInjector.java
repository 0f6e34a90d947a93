package com.pelvaro.citrixvpn.customtabs;

import citrix.auth.AuthV3Model;

/**
 * Sets the AuthV3Model that CustomChromeTabLauncherActivity signs in with.
 */
public final class BaseAuthActivityMembersInjector {
    private BaseAuthActivityMembersInjector() {
    }

    public static void injectAuthV3Model(CustomChromeTabLauncherActivity instance, AuthV3Model authV3Model) {
        instance.authV3Model = authV3Model;
    }
}
