package com.pelvaro.citrixvpn.athena;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.pelvaro.CitrixVPN.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The token statuses of a cloud-gateway connect from the main screen (AML off) that the user is shown: the store app
 * installed but not signed in (-13), then the store's token service failing (-12); each ends in its dialog and in
 * notification 102, which opens the store app. After -12 the app polls the store until it answers, and connects.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudGatewayTokenStatusTest {
    final CloudGatewayConnectTest steps = new CloudGatewayConnectTest();

    @After
    public void close() throws Exception {
        steps.close();
    }

    @Test
    public void storeAppNotSignedInThenTokenServiceDown() throws Exception {
        System.setProperty("robolectric.useRealCountDownTimer", "true");
        steps.servers();
        steps.installStoreApp();
        steps.managedConnection();
        Activity main = steps.mainScreen();
        steps.switchOn(main, true);
        shown(main, main.getString(R.string.cwa_app_required));

        steps.storeAppSignsIn(60_000);
        steps.shared.setProperty("tokenServiceDown", "true");
        steps.switchOn(main, false);
        shown(main, main.getString(R.string.authenticate_with_workspace_message));
        // The token service answers again: a poll tick (every 5 s) gets the service token and the connect goes on.
        steps.shared.remove("tokenServiceDown");
        Intent[] consent = new Intent[1];
        for (int i = 0; i < 100 && (consent[0] = shadowOf(main).getNextStartedActivity()) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
        assertNotNull("no VPN consent asked after polling", consent[0]);
        assertEquals(1, steps.serviceTokens());
    }

    /** The error dialog with this text, and notification 102 with it, opening the store app. */
    void shown(Activity main, String text) throws InterruptedException {
        steps.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && text.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertEquals(text, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Notification notification = shadowOf(main.getSystemService(NotificationManager.class)).getNotification(102);
        assertEquals(text, shadowOf(notification).getContentText().toString());
        assertEquals("com.pelvaro.Receiver", shadowOf(notification.contentIntent).getSavedIntent().getComponent().getPackageName());
    }
}
