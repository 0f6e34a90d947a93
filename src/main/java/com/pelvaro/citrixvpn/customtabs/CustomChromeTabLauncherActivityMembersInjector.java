/*
 * Each static method writes one dependency straight into a package-visible field of the activity;
 * the private constructor means the class only groups these setters.
 */
package com.pelvaro.citrixvpn.customtabs;

import app.log.Logger2;

/**
 * Sets CustomChromeTabLauncherActivity's logger and its two custom tab helpers.
 */
public final class CustomChromeTabLauncherActivityMembersInjector {
    private CustomChromeTabLauncherActivityMembersInjector() {
    }

    public static void injectLogger(CustomChromeTabLauncherActivity instance, Logger2 logger) {
        instance.logger = logger;
    }

    /**
     * CustomTabActivityHelper and CustomTabsHelper are distinct types held in separate fields, so
     * each one has its own setter.
     */
    public static void injectCustomTabActivityHelper(CustomChromeTabLauncherActivity instance, CustomTabActivityHelper helper) {
        instance.customTabActivityHelper = helper;
    }

    public static void injectCustomTabsHelper(CustomChromeTabLauncherActivity instance, CustomTabsHelper helper) {
        instance.customTabsHelper = helper;
    }
}
