package com.pelvaro.citrixvpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.pelvaro.CitrixVPN.R;
import com.pelvaro.citrixvpn.ui.AllowNotificationsNoticeActivity;
import com.pelvaro.citrixvpn.ui.QueryAllPackagesConsentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
// A plain Application until VpnApplication compiles.
@Config(application = android.app.Application.class)
public class ConsentScreensTest {
    private static final String PERMISSION = Manifest.permission.POST_NOTIFICATIONS;

    private static View tagged(Activity activity, String tag) {
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    private static String text(Activity activity, String tag) {
        return ((TextView) tagged(activity, tag)).getText().toString();
    }

    @Test
    public void notificationsNoticeShowsItsTextsAndYesAsksForThePermission() {
        AllowNotificationsNoticeActivity activity = Robolectric.setupActivity(AllowNotificationsNoticeActivity.class);
        assertEquals(activity.getString(R.string.allow_notifications_notice_title), text(activity, "consent:title"));
        assertEquals(activity.getString(R.string.allow_notifications_notice_message), text(activity, "consent:text"));
        assertEquals(activity.getString(R.string.yes), ((TextView) ((android.view.ViewGroup) tagged(activity, "consent:agree")).getChildAt(0)).getText().toString());

        tagged(activity, "consent:agree").performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {PERMISSION}, request.requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(PERMISSION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationsNoIsRemembered() {
        AllowNotificationsNoticeActivity activity = Robolectric.setupActivity(AllowNotificationsNoticeActivity.class);
        VpnManager.init(activity.getApplication(), null, null);
        tagged(activity, "consent:disagree").performClick();
        assertTrue(activity.isFinishing());
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
        // Notifications are now off: the next connect asks no more.
        assertFalse(VpnManager.getInstance().requestNotificationPermission("office"));
    }

    @Test
    public void installedAppsYesIsStored() {
        QueryAllPackagesConsentActivity activity = Robolectric.setupActivity(QueryAllPackagesConsentActivity.class);
        assertEquals(activity.getString(R.string.query_all_packages_consent_title), text(activity, "consent:title"));
        tagged(activity, "consent:agree").performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertTrue(activity.getSharedPreferences("VPN_METADATA", Context.MODE_PRIVATE)
                .getBoolean("query_all_packages_consent_accepted", false));
    }
}
