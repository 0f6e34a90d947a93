/*
 * Single-method contract for handing dependencies to the VpnApplication instance.
 */
package com.pelvaro.citrixvpn;

public interface VpnApplicationInjector {
    void inject(VpnApplication vpnApplication);
}
