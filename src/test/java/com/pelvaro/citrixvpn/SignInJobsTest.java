/*
 * Checks two outcomes of starting a connection from the main screen. Cancelling the credentials
 * screen starts no VPN service and shows the authentication-required dialog. A second attempt that
 * answers both passwords reaches a service running as the user.
 */
package com.pelvaro.citrixvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.CompoundButton;

import com.pelvaro.CitrixVPN.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** From the main screen: cancel ends the attempt; a gateway with pwcount=2 asks the second password. */
public class SignInJobsTest extends ConnectSteps {
    @Test
    public void cancelEndsTheAttemptThenTwoPasswords() throws Exception {
        CompoundButton connect = open("bob:first:second", "pwcount=2");
        try {
            blockUntrusted(false);
            connect.setChecked(true);
            dialog(R.string.certNotTrustedDialogTitle).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Cancel on the credentials screen ends this attempt before any password is sent.
            answer(credentials(), R.id.authBtnCancel);
            dialog(R.string.user_auth_required).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // No service start is queued after a cancelled attempt.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

            // The same switch is reused for the second attempt on the same gateway.
            connect.setChecked(true);
            signIn("bob", "first", "second");
            assertEquals("bob", serviceUser());
        } finally {
            gateway.close();
        }
    }
}
