package com.pelvaro.citrixvpn.totp;

/**
 * Listener interface that receives a {@link TotpInfoFragment}.
 */
public interface TotpInfoListener {

    void onInfoReady(TotpInfoFragment infoFragment);
}
