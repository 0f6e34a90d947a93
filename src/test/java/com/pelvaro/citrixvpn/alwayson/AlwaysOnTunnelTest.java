package com.pelvaro.citrixvpn.alwayson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.pelvaro.CitrixVPN.R;
import com.pelvaro.citrixvpn.MainActivity;
import com.pelvaro.citrixvpn.mdm.VpnRestrictionsReceiver;
import com.pelvaro.vpn.service.CitrixVpnServiceWrapper;

import java.time.Duration;
import java.util.List;
import java.util.Properties;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import app.vpn.client.VpnController;
import keystore.AndroidKeyStoreProvider;
import standin.gateway.GatewayServer;
import standin.gateway.SignInRoutes;
import standin.gateway.TunnelRoutes;
import standin.tun.TunStandIn;

/** Always-on to a working tunnel, then what happens to it without the user. */
@RunWith(RobolectricTestRunner.class)
public class AlwaysOnTunnelTest {
    static {
        AndroidKeyStoreProvider.install();
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /** Runs the main looper (its clock too) and background work until the condition holds. */
    private static <T> T await(String what, Supplier<T> condition) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(50);
        }
        throw new AssertionError("never came: " + what);
    }

    /** The app asks Android for its VPN service; Android starts it. */
    private Intent serviceStarts() throws InterruptedException {
        Intent service = await("the VPN service", () -> shadowOf(app).getNextStartedService());
        Robolectric.buildService(CitrixVpnServiceWrapper.class, service).create().startCommand(0, 1);
        await("connected", () -> VpnController.getInstance().getState() == VpnController.State.CONNECTED);
        return service;
    }

    /** One story: the singletons (VpnManager, ConnectionStore) outlive a test's app. */
    @Test
    public void alwaysOnTunnelNewAppNetworkLossAndRestart() throws Exception {
        Properties settings = new Properties();
        // The gateway asks no password of a managed device it knows (a device check only).
        settings.setProperty("pwcount", "-1");
        settings.setProperty("deviceCheck", "true");
        settings.setProperty("devices", "device-1");
        GatewayServer gateway = TunnelRoutes.register(new GatewayServer(settings));
        new SignInRoutes(gateway);
        try {
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_PHONE_STATE);
            // The managed configuration: an always-on per-app profile at the gateway for this device, untrusted servers allowed.
            Bundle restrictions = new Bundle();
            restrictions.putString("ServerAddress", gateway.url());
            restrictions.putString("VPNProfileName", "Office");
            Bundle deviceId = new Bundle();
            deviceId.putString("ParameterName", "XenMobileDeviceId");
            deviceId.putString("ParameterValue", "device-1");
            restrictions.putParcelableArray("CustomParameters", new Bundle[] {deviceId});
            restrictions.putBoolean("IsAlwaysOnVpn", true);
            restrictions.putBoolean("BlockUntrustedServers", false);
            restrictions.putString("PerAppVPN_Allow_Disallow_Setting", "Allow");
            restrictions.putString("PerAppVPN_Appnames", "com.example.mail");
            shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);
            new VpnRestrictionsReceiver().onReceive(app, new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));

            // The system's always-on start (Android's settings made this app the always-on VPN: it holds the consent).
            ShadowVpnService.setPrepareResult(null);
            // The gateway's certificate is unknown, so the app asks by notification.
            Robolectric.buildService(CitrixVpnServiceWrapper.class, new Intent("android.net.VpnService")).create().startCommand(0, 1);
            Notification ask = await("notification 108", () -> shadowOf(notifications).getNotification(108));
            Robolectric.buildActivity(MainActivity.class, shadowOf(ask.contentIntent).getSavedIntent()).setup();
            assertNull(shadowOf(notifications).getNotification(108));
            String title = app.getString(R.string.certNotTrustedDialogTitle);
            AlertDialog certificate = await(title, () -> ShadowDialog.getShownDialogs().stream()
                    .filter(d -> d.isShowing() && title.contentEquals(shadowOf((AlertDialog) d).getTitle()))
                    .map(AlertDialog.class::cast).findFirst().orElse(null));
            certificate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Intent service = serviceStarts();
            assertEquals(List.of(app.getPackageName()), TunStandIn.apps); // the named app is not installed yet

            // The network is lost, then comes back: the tunnel's channel reconnects.
            int before = TunnelRoutes.muxes.get();
            ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
            Network network = connectivity.getActiveNetwork();
            shadowOf(connectivity).setDefaultNetworkActive(false);
            shadowOf(connectivity).getNetworkCallbacks().forEach(callback -> callback.onLost(network));
            shadowOf(connectivity).setDefaultNetworkActive(true);
            shadowOf(connectivity).getNetworkCallbacks().forEach(callback -> callback.onAvailable(network));
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            await("a new channel", () -> TunnelRoutes.muxes.get() > before);

            // The service asks for a restart (6005): the app starts the service again with the session.
            ((Messenger) service.getParcelableExtra("MESSENGER")).send(Message.obtain(null, 6005));
            assertEquals(service.getStringExtra("COOKIE"), serviceStarts().getStringExtra("COOKIE"));

            // An app the per-app profile names is installed: the user is told and the tunnel restarts.
            PackageInfo mail = new PackageInfo();
            mail.packageName = "com.example.mail";
            mail.applicationInfo = new ApplicationInfo();
            mail.applicationInfo.packageName = mail.packageName;
            shadowOf(app.getPackageManager()).installPackage(mail);
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.parse("package:com.example.mail")));
            await("notification 202", () -> shadowOf(notifications).getNotification(202));
            await("the tunnel for it", () -> TunStandIn.apps.contains("com.example.mail"));
        } finally {
            gateway.close();
        }
    }
}
