/*
 * Sends the boot broadcast with always-on configured for a gateway that demands a client
 * certificate this app may not yet use. Then it follows notice 107 into MainActivity and checks
 * that the gateway saw the certificate's subject. The gateway, open, configure and await helpers
 * come from TrustedGatewaySteps.
 */
package com.pelvaro.citrixvpn;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.pelvaro.citrixvpn.mdm.ManagedProfilesTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.keychain.KeyChainStandIn;

/** Always-on's notice for choosing a client certificate (107) opens MainActivity, which asks and restarts the connect. */
public class AlwaysOnClientCertificateTest extends TrustedGatewaySteps {
    @Test
    @Config(shadows = ManagedProfilesTest.ProfileOwner.class)
    public void alwaysOnAsksForTheClientCertificateThroughMainActivity() throws Exception {
        open("");
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        try {
            // Set before the boot broadcast so that the boot-time attempt already meets a gateway
            // that demands the certificate.
            gateway.settings.setProperty("clientCert", "need");
            gateway.settings.setProperty("certOnly", "true");
            KeyChainStandIn.granted = false; // the key is installed, this app not yet allowed to use it
            configure("Office", "ClientCertAlias", KeyChainStandIn.ALIAS, true);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            Notification ask = await("the certificate notice", () -> shadowOf(notifications).getNotification(107));
            await("the attempt given up", () -> shadowOf(notifications).getNotification(104)); // no certificate, no handshake

            // Replays the tap from the notice's saved intent; notice 107 being gone afterwards
            // shows MainActivity acted on it.
            Robolectric.buildActivity(MainActivity.class, shadowOf(ask.contentIntent).getSavedIntent()).setup();
            assertNull(shadowOf(notifications).getNotification(107));
            // The restarted connect counts as done once some gateway settings value holds the
            // certificate's user name.
            await("signed in with the certificate", () -> gateway.settings.containsValue("vpn-user"));
            assertTrue(gateway.clientSubjects.contains("CN=vpn-user"));
        } finally {
            // Closed in finally so that a failed await does not leave the gateway running.
            gateway.close();
        }
    }
}
