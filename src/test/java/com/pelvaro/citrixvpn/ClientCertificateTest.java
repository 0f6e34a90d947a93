/*
 * Sets up a gateway that requests a client certificate and a connection whose saved preferences
 * name a KeyChain alias and option. After the user accepts the untrusted gateway and signs in, the
 * test asserts that the certificate subject the gateway recorded is the expected one.
 */
package com.pelvaro.citrixvpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.CompoundButton;

import com.pelvaro.CitrixVPN.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.keychain.KeyChainStandIn;

/** A connection with a client certificate from KeyChain: the gateway that asks for one is offered it. */
public class ClientCertificateTest extends ConnectSteps {
    @Test
    public void theChosenCertificateIsOfferedInTheHandshake() throws Exception {
        CompoundButton connect = open("alice:secret");
        try {
            // "want" makes the gateway request a certificate, and the alias is written under the
            // connection's "Gateway" preferences before connecting.
            gateway.settings.setProperty("clientCert", "want");
            RuntimeEnvironment.getApplication().getSharedPreferences("Gateway", 0).edit()
                    .putString("spCertAlias", KeyChainStandIn.ALIAS).putString("spCertOption", "vpn-user").commit();
            blockUntrusted(false);
            connect.setChecked(true);
            dialog(R.string.certNotTrustedDialogTitle).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            signIn("alice", "secret");
            // The recorded subjects are printed as the failure message.
            assertTrue(gateway.clientSubjects.toString(), gateway.clientSubjects.contains("CN=vpn-user"));
        } finally {
            gateway.close();
        }
    }
}
