package com.pelvaro.citrixvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.CompoundButton;

import com.pelvaro.CitrixVPN.R;
import com.pelvaro.citrixvpn.mdm.ManagedProfilesTest;
import com.pelvaro.vpn.service.CitrixVpnServiceWrapper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

import app.cookie.DeviceIdentifier;
import app.vpn.client.VpnController;

/** Always-on's notices that need the user (104 sign-in, 105 phone state, 106 VPN permission), answered through MainActivity. */
@Config(shadows = ManagedProfilesTest.ProfileOwner.class)
public class AlwaysOnPromptsTest extends TrustedGatewaySteps {
    private final NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    private ActivityController<MainActivity> screen;

    /** The managed always-on profile started at boot; its notice, once the attempt has ended, tapped. */
    private void bootUntil(int id) throws Exception {
        configure("Office", "DefaultProfileName", "Office", true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Notification notice = await("notification " + id, () -> shadowOf(notifications).getNotification(id));
        await("the attempt ended", () -> !VpnManager.getInstance().authInProgress.get());
        screen = Robolectric.buildActivity(MainActivity.class, shadowOf(notice.contentIntent).getSavedIntent()).setup();
        main = screen.get();
    }

    /** Android starts the VPN service the app asked for: the tunnel comes up. */
    private void tunnelUp(Intent service) throws Exception {
        Robolectric.buildService(CitrixVpnServiceWrapper.class, service).create().startCommand(0, 1);
        await("connected", () -> VpnController.getInstance().getState() == VpnController.State.CONNECTED);
    }

    /** VpnManager is one object for the whole class here, as in one process: each test's tunnel is ended the way the user ends it. */
    @After
    public void disconnect() throws Exception {
        VpnManager.getInstance().disconnect();
        await("disconnected", () -> !VpnManager.getInstance().isConnected());
    }

    /** Whether the no-UI handler logged the prompt it declined (its notice may since carry the attempt's error). */
    private static boolean said(String start) {
        return ShadowLog.getLogsForTag("NoUiCallbackHandler").stream().anyMatch(l -> l.msg.startsWith(start));
    }

    @Test
    public void signInNoticeLetsTheUserConnectFromTheSwitch() throws Exception {
        open("alice:pw");
        try {
            bootUntil(104);
            assertTrue(said("User authentication required"));
            await("the switch", () -> (CompoundButton) main.findViewById(R.id.connectSwitch)).setChecked(true);
            signIn("alice", "pw");
            tunnelUp(signedInAs("alice"));
        } finally {
            gateway.close();
        }
    }

    @Test
    public void phoneStateNoticeAsksThePermissionThenConnects() throws Exception {
        phoneState = false;
        open("", "pwcount=-1", "deviceCheck=true");
        try {
            ShadowVpnService.setPrepareResult(null); // the always-on app holds the VPN consent
            bootUntil(105);
            assertEquals(2, shadowOf(main).getLastRequestedPermission().requestCode);
            // Turned, the screen has acted on the notice already: only the connections tab asks again (1), not the notice (2).
            main = screen.recreate().get();
            assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            gateway.settings.setProperty("devices", DeviceIdentifier.getDeviceId(main));
            main.onRequestPermissionsResult(2, new String[] {Manifest.permission.READ_PHONE_STATE}, new int[] {PackageManager.PERMISSION_GRANTED});
            tunnelUp(await("the VPN service", () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()));
        } finally {
            gateway.close();
        }
    }

    /** Notice 106 tapped: MainActivity asks the VPN consent, the user grants it, the restart runs. */
    private void consentFromNotice106() throws Exception {
        gateway.settings.setProperty("devices", DeviceIdentifier.getDeviceId(RuntimeEnvironment.getApplication()));
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.SETUP_VPN")); // not yet consented
        bootUntil(106);
        Intent consent = await("the VPN consent", () -> shadowOf(main).getNextStartedActivity());
        ShadowVpnService.setPrepareResult(null);
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null);
    }

    @Test
    public void vpnPermissionNoticeWithTransferLoginTakesOverTheOpenSession() throws Exception {
        System.setProperty("features.transferLogin", "true");
        open("", "pwcount=-1", "deviceCheck=true");
        try {
            consentFromNotice106();
            // The retry meets the first attempt's session at the gateway and takes it over on its own.
            tunnelUp(await("the VPN service", () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()));
            assertTrue(said("Calling the transfer login callback"));
        } finally {
            System.clearProperty("features.transferLogin");
            gateway.close();
        }
    }

    @Test
    public void vpnPermissionNoticeAsksTheConsentThenTheRetryMeetsTheOpenSession() throws Exception {
        open("", "pwcount=-1", "deviceCheck=true");
        try {
            consentFromNotice106();
            // The retry meets the first attempt's session at the gateway; always-on does not take it over (flag off).
            Notification notice = await("the transfer notice", () -> shadowOf(notifications).getNotification(104));
            assertTrue(said("Transfer login is disabled"));
            await("the attempt ended", () -> !VpnManager.getInstance().authInProgress.get());
            // The user taps it, connects from the main screen and agrees to the transfer.
            main = Robolectric.buildActivity(MainActivity.class, shadowOf(notice.contentIntent).getSavedIntent()).setup().get();
            await("the switch", () -> (CompoundButton) main.findViewById(R.id.connectSwitch)).setChecked(true);
            dialog(R.string.transferLogonTitle).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            tunnelUp(await("the VPN service", () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()));
        } finally {
            gateway.close();
        }
    }
}
