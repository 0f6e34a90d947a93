/*
 * A static setter that writes the logger straight into the activity's field, so that field must be
 * visible to this package.
 */
package com.pelvaro.citrixvpn.customtabs;

import app.log.Logger2;

/**
 * Sets AuthV3RedirectActivity's injected logger.
 */
public final class AuthV3RedirectActivityMembersInjector {
    private AuthV3RedirectActivityMembersInjector() {
    }

    public static void injectLogger(AuthV3RedirectActivity instance, Logger2 logger) {
        instance.logger = logger;
    }
}
