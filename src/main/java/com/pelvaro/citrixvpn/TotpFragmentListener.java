/*
 * Callback contract that receives a VpnConnectionsFragment once it is ready.
 */
package com.pelvaro.citrixvpn;

public interface TotpFragmentListener {
    void onValidatorReady(VpnConnectionsFragment validator);
}
