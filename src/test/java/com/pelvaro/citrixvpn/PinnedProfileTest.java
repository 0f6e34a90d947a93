/*
 * Checks certificate pinning for a device-managed profile whose device trusts the gateway's
 * certificate, with the profile owner shadow from ManagedProfilesTest. A pin enforced on the
 * profile decides the connection. A matching pin signs in with no certificate prompt, and a
 * non-matching pin shows the pinning error.
 */
package com.pelvaro.citrixvpn;

import android.content.DialogInterface;
import android.widget.CompoundButton;

import com.pelvaro.CitrixVPN.R;
import com.pelvaro.citrixvpn.mdm.ManagedProfilesTest;

import org.junit.Test;
import org.robolectric.annotation.Config;

import app.pinconfig.PublicKeyPin;
import standin.gateway.GatewayServer;

/** A managed profile pinned to the gateway's key connects without a prompt; a wrong enforced pin fails with its message. */
public class PinnedProfileTest extends TrustedGatewaySteps {
    @Test
    @Config(shadows = ManagedProfilesTest.ProfileOwner.class)
    public void pinnedProfileConnectsWithoutPromptAndAWrongEnforcedPinFails() throws Exception {
        CompoundButton connect = open("alice:secret");
        try {
            // This first pin is expected to fail, as the error dialog clicked below shows. The
            // final false keeps the profile from being always-on.
            configure("Pinned", "ServerCertificatePins", "{\"pins\": [\"AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=\"]}", false);
            // Re-read after configure, because the managed profile's row supplies the switch.
            connect = await("the managed row", () -> (CompoundButton) main.findViewById(R.id.connectSwitch));
            connect.setChecked(true);
            dialog(R.string.cert_pinning_error_message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            // The pin is derived from the gateway's own certificate, so it matches the key that
            // the gateway presents.
            configure("Pinned", "ServerCertificatePins", "{\"pins\": [\"" + new PublicKeyPin(GatewayServer.CERTIFICATE.certificate()) + "\"]}", false);
            connect.setChecked(true);
            signIn("alice", "secret");
            signedInAs("alice");
        } finally {
            // Closed in finally, so a failed assertion still shuts the gateway.
            gateway.close();
        }
    }
}
