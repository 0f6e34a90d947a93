/*
 * Walks a managed per-app connect through its consent screens. A restrictions bundle pushed
 * through VpnRestrictionsReceiver creates the profile, and flipping the switch opens the
 * installed-apps consent. Disagreeing there ends the connect; agreeing stores the choice and opens
 * the notifications notice. Agreeing on that notice requests POST_NOTIFICATIONS, and after the
 * grant the profile is recorded as last used. Two further tests run the notice on its own under a
 * plain Application, with VpnManager initialised by the test: one checks that refusing is
 * remembered, the other that a granted permission finishes the screen at once.
 */
package com.pelvaro.citrixvpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelvaro.CitrixVPN.R;
import com.pelvaro.citrixvpn.mdm.VpnRestrictionsReceiver;
import com.pelvaro.citrixvpn.ui.AllowNotificationsNoticeActivity;
import com.pelvaro.citrixvpn.ui.QueryAllPackagesConsentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import keystore.AndroidKeyStoreProvider;

/** The consent screens as a connect from the main screen's switch reaches them. */
@RunWith(RobolectricTestRunner.class)
public class ConsentScreensTest {
    private static final String PERMISSION = Manifest.permission.POST_NOTIFICATIONS;

    static {
        // Runs once when the class loads, before any test builds a screen.
        AndroidKeyStoreProvider.install();
    }

    /**
     * Consent views are found by tag across the whole window; a missing tag yields null, and
     * text() would then throw.
     */
    private static View tagged(Activity activity, String tag) {
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    private static String text(Activity activity, String tag) {
        return ((TextView) tagged(activity, tag)).getText().toString();
    }

    /** Opens the screen the connect started, as the system does. */
    private static <T extends Activity> T opened(Class<T> screen, Application app) {
        // Each call consumes one started intent, so a screen must be opened once per start, and
        // its class is checked first.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private static void flipSwitch(Activity main) {
        // Clicking toggles the switch, and idling runs the work the click posted.
        main.findViewById(R.id.connectSwitch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPerAppConnectAsksForBothConsentsAndGoesOnOnlyAfterYes() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences metadata = app.getSharedPreferences("VPN_METADATA", Context.MODE_PRIVATE);
        // The managed configuration: a per-app default profile, its gateway not answering.
        Bundle restrictions = new Bundle();
        // Port 1 on localhost is the address of the gateway that does not answer.
        restrictions.putString("ServerAddress", "https://localhost:1");
        restrictions.putString("VPNProfileName", "Apps");
        restrictions.putString("PerAppVPN_Appnames", "com.example.mail");
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);
        // The broadcast is handed straight to the receiver, which reads the restrictions set
        // above.
        new VpnRestrictionsReceiver().onReceive(app, new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        // Granted before the main screen opens, so flipping the switch is the only thing that
        // starts screens.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The installed-apps notice: "no" stops the connect.
        flipSwitch(main);
        Activity apps = opened(QueryAllPackagesConsentActivity.class, app);
        assertEquals(app.getString(R.string.query_all_packages_consent_title), text(apps, "consent:title"));
        tagged(apps, "consent:disagree").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(apps.isFinishing());
        // No further screen and an empty LAST_USED_PROFILE show that disagreeing stopped the
        // connect.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("", metadata.getString("LAST_USED_PROFILE", ""));

        // "yes" is remembered and the connect goes on, to the notifications notice.
        flipSwitch(main);
        apps = opened(QueryAllPackagesConsentActivity.class, app);
        tagged(apps, "consent:agree").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The acceptance is stored in VPN_METADATA, so a later connect skips this screen.
        assertTrue(metadata.getBoolean("query_all_packages_consent_accepted", false));
        Activity notice = opened(AllowNotificationsNoticeActivity.class, app);
        assertEquals(app.getString(R.string.allow_notifications_notice_message), text(notice, "consent:text"));

        // "yes" asks for the permission; granted, the connect goes on.
        tagged(notice, "consent:agree").performClick();
        // The request is captured rather than answered; the test grants the permission and then
        // feeds the result back to the screen itself.
        ShadowActivity.PermissionsRequest request = shadowOf(notice).getLastRequestedPermission();
        assertArrayEquals(new String[] {PERMISSION}, request.requestedPermissions);
        shadowOf(app).grantPermissions(PERMISSION);
        notice.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notice.isFinishing());
        // Only after the grant does the profile become the last used one.
        assertEquals("Apps", metadata.getString("LAST_USED_PROFILE", ""));
    }

    @Test
    @Config(application = Application.class)
    public void notificationsNoIsRemembered() {
        // Under a plain Application, VpnManager is initialised by the test after the screen is set
        // up.
        AllowNotificationsNoticeActivity activity = Robolectric.setupActivity(AllowNotificationsNoticeActivity.class);
        VpnManager.init(activity.getApplication(), null, null);
        tagged(activity, "consent:disagree").performClick();
        assertTrue(activity.isFinishing());
        // Disagreeing requests no permission.
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
        // Notifications are now off: the next connect asks no more.
        assertFalse(VpnManager.getInstance().requestNotificationPermission("office"));
    }

    @Test
    @Config(application = Application.class)
    public void alreadyGrantedClosesAtOnce() {
        // Granted before the screen is created, so it finishes during setup without showing a
        // choice.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSION);
        VpnManager.init(RuntimeEnvironment.getApplication(), null, null);
        AllowNotificationsNoticeActivity activity = Robolectric.setupActivity(AllowNotificationsNoticeActivity.class);
        assertTrue(activity.isFinishing());
    }
}
