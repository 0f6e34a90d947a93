/*
 * Static setters, each storing one injected dependency in a VpnApplication field; the private
 * constructor means the class only groups them.
 */
package com.pelvaro.citrixvpn;

import app.log.Logger2;
import app.vpn.ConnectionStore;

/**
 * Sets VpnApplication's injected fields; AppComponentImpl calls these in its inject.
 */
public final class VpnApplicationMembersInjector {
    private VpnApplicationMembersInjector() {
    }

    public static void injectLogger(VpnApplication instance, Logger2 logger) {
        // The logger is stored in the field named athenaConfig, so that field must accept a
        // Logger2.
        instance.athenaConfig = logger;
    }

    public static void injectVpnManager(VpnApplication instance, VpnManager vpnManager) {
        instance.vpnSettings = vpnManager;
    }

    public static void injectConnectionStore(VpnApplication instance, ConnectionStore connectionStore) {
        instance.securityConfig = connectionStore;
    }
}
