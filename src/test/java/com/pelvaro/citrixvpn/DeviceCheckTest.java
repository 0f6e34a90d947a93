package com.pelvaro.citrixvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.CompoundButton;

import com.pelvaro.CitrixVPN.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.cookie.DeviceIdentifier;

/** From the main screen: the device check (phone-state permission, refusal with the registration page, the device id accepted). */
public class DeviceCheckTest extends ConnectSteps {
    @Test
    public void deviceCheckRefusedThenRegistered() throws Exception {
        phoneState = false;
        managed = true; // the app runs the device check for managed connections only
        CompoundButton connect = open("carol:pw", "deviceCheck=true", "registrationUrl=https://enroll.example/device");
        try {
            // The main screen asks for the phone state, which the user grants.
            assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
            shadowOf(main).getNextStartedActivity();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            blockUntrusted(false);
            connect.setChecked(true);
            dialog(R.string.certNotTrustedDialogTitle).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            signIn("carol", "pw");
            // Refused: the dialog says so in the gateway's words (its 4019 label) and its Enroll button opens the
            // registration page.
            AlertDialog refused = await("the device-check dialog", () -> {
                AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
                return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).contains("The device is not registered.") ? d : null;
            });
            assertEquals(main.getString(R.string.enroll), refused.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Intent register = await("the registration page", () -> shadowOf(main).getNextStartedActivity());
            assertEquals(Intent.ACTION_VIEW, register.getAction());
            assertEquals(Uri.parse("https://enroll.example/device"), register.getData());
            assertFalse(connect.isChecked());

            // Registered at the gateway: the device id the app sends is accepted.
            gateway.settings.setProperty("devices", DeviceIdentifier.getDeviceId(RuntimeEnvironment.getApplication()));
            connect.setChecked(true);
            signIn("carol", "pw");
            assertEquals("carol", serviceUser());
        } finally {
            gateway.close();
        }
    }
}
