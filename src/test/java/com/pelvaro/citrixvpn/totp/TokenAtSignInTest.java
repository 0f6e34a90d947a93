/*
 * Checks that a scanned token whose account and host match the gateway fills the second password
 * at sign-in. The gateway is opened expecting bob, the first password and the token's current
 * code. Next, a token for bob at the gateway's host and port is scanned on the tokens tab. The
 * test then connects from the connections tab and accepts the untrusted certificate and the fill
 * consent. It also types the first password and checks that the service signed in bob. The helpers
 * open, dialog, credentials, answer, serviceUser, blockUntrusted and the gateway field come from
 * ConnectSteps.
 */
package com.pelvaro.citrixvpn.totp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.pelvaro.CitrixVPN.R;
import com.pelvaro.citrixvpn.ConnectSteps;
import com.pelvaro.citrixvpn.MainActivity;

import java.net.URL;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import app.util.VpnUtils;

/** A token saved for the connection's account and server fills the second password at sign-in. */
public class TokenAtSignInTest extends ConnectSteps {
    /** Ten years, so the code does not change while the test runs. */
    static final int PERIOD = 315360000;

    /**
     * The expected code is computed once, before the scan. With a 315360000-second period (3650
     * days), the time step does not change during the test, so the gateway and the app compute the
     * same code.
     */
    @Test
    public void tokenFillsTheSecondPassword() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Sets the username "bob" in the "Gateway" preferences; the test expects that username to
        // be matched to the token's account.
        app.getSharedPreferences("Gateway", 0).edit().putString("spUsername", "bob").commit();
        // The gateway wants bob's token code as the second password.
        CompoundButton connect = open("bob:first:" + VpnUtils.generateTotpAt(TokensTabTest.SECRET, 6, PERIOD, "SHA1"), "pwcount=2");
        try {
            shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
            ViewGroup tabs = main.findViewById(R.id.sliding_tabs);
            tabs.getChildAt(1).performClick();
            // The token's account is bob at the gateway URL's authority, host and port, so it
            // matches the connection's server.
            TokensTabTest.scan((MainActivity) main, "otpauth://totp/Example:bob@" + new URL(gateway.url()).getAuthority()
                    + "?secret=" + TokensTabTest.SECRET + "&period=" + PERIOD);
            tabs.getChildAt(0).performClick();
            // Drains every recorded started activity, so the scanner the tab started is not taken
            // for the credentials screen.
            while (shadowOf(main).getNextStartedActivity() != null) {
                // The scanner the tab started is done with.
            }

            // With untrusted servers allowed, connecting shows the certificate dialog instead of
            // failing.
            blockUntrusted(false);
            connect.setChecked(true);
            dialog(R.string.certNotTrustedDialogTitle).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Activity auth = credentials();
            // Accepting the consent lets the token code fill the second password; idling the
            // looper lets that run before the first password is typed.
            dialog(R.string.fill_token_consent).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ((EditText) auth.findViewById(R.id.etPassword)).setText("first");
            answer(auth, R.id.authBtnLogIn);
            assertEquals("bob", serviceUser());
        } finally {
            // The gateway is closed even when an assertion fails.
            gateway.close();
        }
    }
}
