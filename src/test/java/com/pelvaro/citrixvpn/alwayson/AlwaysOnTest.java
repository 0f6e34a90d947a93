package com.pelvaro.citrixvpn.alwayson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;

import com.pelvaro.citrixvpn.AoVpnRestartJobService;
import com.pelvaro.citrixvpn.MainActivity;
import com.pelvaro.citrixvpn.mdm.VpnRestrictionsReceiver;
import com.pelvaro.vpn.service.CitrixVpnServiceWrapper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import keystore.AndroidKeyStoreProvider;

/** The VPN started without the user, in the app as Android starts it (the manifest's VpnApplication). */
@RunWith(RobolectricTestRunner.class)
public class AlwaysOnTest {
    static {
        AndroidKeyStoreProvider.install();
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /** Runs the main looper and the app's background work until the notification is posted. */
    private Notification await(int id) throws InterruptedException {
        for (int i = 0; i < 250 && shadowOf(notifications).getNotification(id) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return shadowOf(notifications).getNotification(id);
    }

    /** One story: the singletons (VpnManager, ConnectionStore) outlive a test's app. */
    @Test
    public void systemStartBootRestartAndIdle() throws Exception {
        // The system starts the VPN service for always-on: no address in the start.
        Robolectric.buildService(CitrixVpnServiceWrapper.class, new Intent("android.net.VpnService")).create().startCommand(0, 1);
        Notification missing = await(109);
        assertNotNull(missing);
        Intent tap = shadowOf(missing.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        assertNull(shadowOf(notifications).getNotification(109));

        // The managed configuration names an always-on default profile whose gateway does not answer.
        Bundle restrictions = new Bundle();
        restrictions.putString("ServerAddress", "https://localhost:1");
        restrictions.putString("VPNProfileName", "Office");
        restrictions.putBoolean("IsAlwaysOnVpn", true);
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);
        new VpnRestrictionsReceiver().onReceive(app, new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Notification failed = await(104);
        assertEquals("com.pelvaro.citrixvpn.AuthenticationError", shadowOf(failed.contentIntent).getSavedIntent().getAction());

        // The restart comes 5 s later.
        notifications.cancel(104);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNotNull(await(104));

        // In idle mode the restart is left to the job, which starts the VPN once it runs.
        notifications.cancel(104);
        shadowOf(app.getSystemService(PowerManager.class)).setIsDeviceIdleMode(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(20001);
        assertNotNull(job);
        assertNull(shadowOf(notifications).getNotification(104));
        shadowOf(app.getSystemService(PowerManager.class)).setIsDeviceIdleMode(false);
        Robolectric.buildService(AoVpnRestartJobService.class).create().get().onStartJob(new JobParameters(null, null,
                job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
        assertNotNull(await(104));
    }
}
