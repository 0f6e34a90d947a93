/*
 * Static setters that write each dependency into the activity's fields; the AuthV3Model is stored
 * in the field named settingsStore.
 */
package com.pelvaro.citrixvpn.customtabs;

import app.log.Logger2;
import citrix.auth.AuthV3Model;

/**
 * Sets SsoWebViewActivity's injected logger and AuthV3Model.
 */
public final class SsoWebViewActivityMembersInjector {
    private SsoWebViewActivityMembersInjector() {
    }

    public static void injectLogger(SsoWebViewActivity instance, Logger2 logger) {
        instance.logger = logger;
    }

    public static void injectAuthV3Model(SsoWebViewActivity instance, AuthV3Model authV3Model) {
        instance.settingsStore = authV3Model;
    }
}
