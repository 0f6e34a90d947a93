/*
 * Connects from the main screen to a gateway that wants a client certificate. The certificate
 * alias and option are already saved in the Gateway preferences, so sign-in succeeds as the
 * certificate's user.
 */
package com.pelvaro.citrixvpn;

import android.widget.CompoundButton;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.keychain.KeyChainStandIn;

/** A gateway that signs in by client certificate alone: no credentials screen. */
public class CertificateOnlyGatewayTest extends TrustedGatewaySteps {
    @Test
    public void certificateOnlyGatewaySignsInWithoutTheCredentialsScreen() throws Exception {
        CompoundButton connect = open("");
        try {
            gateway.settings.setProperty("clientCert", "want");
            gateway.settings.setProperty("certOnly", "true");
            // Written before the switch is turned on, so that the connect finds the certificate
            // already chosen; commit makes the write synchronous.
            RuntimeEnvironment.getApplication().getSharedPreferences("Gateway", 0).edit()
                    .putString("spCertAlias", KeyChainStandIn.ALIAS).putString("spCertOption", "vpn-user").commit();
            connect.setChecked(true);
            signedInAs("vpn-user");
        } finally {
            gateway.close();
        }
    }
}
