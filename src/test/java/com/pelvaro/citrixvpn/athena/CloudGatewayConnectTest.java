package com.pelvaro.citrixvpn.athena;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.widget.CompoundButton;

import app.vpn.ConnectionStore;
import app.vpn.VpnProfile;

import com.pelvaro.CitrixVPN.R;
import com.pelvaro.citrixvpn.MainActivity;

import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.tls.HandshakeCertificates;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StoreServer;
import standin.gateway.GatewayServer;
import standin.gateway.SignInRoutes;

/**
 * A connect to a cloud gateway from the main screen: the switch starts the connect, the gateway answers the type probe
 * with the store's challenge, the service token comes from the store with the store app's primary token, and signs in.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudGatewayConnectTest {
    final Properties shared = new Properties();
    GatewayServer gateway;
    StoreServer store;

    /** The store app (signed with a certificate the app trusts), signed in to the store; the device trusts the store's certificate. */
    String storeApp(long lifetimeMs) throws Exception {
        installStoreApp();
        return storeAppSignsIn(lifetimeMs);
    }

    /** The store app installed (with its launcher screen), not yet signed in; the device trusts the store's certificate. */
    void installStoreApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo storeApp = new PackageInfo();
        storeApp.packageName = "com.pelvaro.Receiver";
        storeApp.signatures = new Signature[]{new Signature(new byte[]{-24, -2, 5, -5, 9})};
        storeApp.applicationInfo = new ApplicationInfo();
        storeApp.applicationInfo.packageName = storeApp.packageName;
        storeApp.applicationInfo.dataDir = Files.createTempDirectory("store-app").toString();
        shadowOf(context.getPackageManager()).installPackage(storeApp);
        ComponentName launcher = new ComponentName(storeApp.packageName, storeApp.packageName + ".Launcher");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, main);
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(store.https.certificate()).build().sslSocketFactory());
    }

    /** The user signs in to the store app: it keeps the store, its auth domain and the primary token (living lifetimeMs). */
    String storeAppSignsIn(long lifetimeMs) throws Exception {
        String primary = store.signIn(lifetimeMs);
        RuntimeEnvironment.getApplication().createPackageContext("com.pelvaro.Receiver", 0).getSharedPreferences("StoreSettings", Context.MODE_PRIVATE).edit()
                .putString("storeUrl", store.url()).putString("authDomain", "example")
                .putString("primaryToken", primary).commit();
        return primary;
    }

    /** The managed connection to the cloud gateway, as the device's management puts it in place. */
    void managedConnection() {
        VpnProfile profile = new VpnProfile();
        profile.setProfileName("Cloud");
        profile.setServerAddress(gateway.url());
        ConnectionStore.getInstance().saveProfiles(Collections.singletonList(profile));
    }

    @After
    public void close() throws Exception {
        store.close();
        gateway.close();
    }

    /** Runs the main looper while background work goes on, until done or about 10 s. */
    void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** The stand-in gateway made a cloud gateway of the stand-in store. */
    void servers() throws Exception {
        gateway = new GatewayServer(shared);
        store = new StoreServer(shared);
        new SignInRoutes(gateway);
        store.serve(gateway.url());
    }

    long serviceTokens() {
        return shared.stringPropertyNames().stream().filter(n -> n.startsWith("serviceToken.")).count();
    }

    @Test
    public void switchSignsInWithAServiceTokenFromTheStore() throws Exception {
        servers();
        storeApp(60_000);
        managedConnection();
        assertNotNull("no VPN consent asked after sign-in", connect(mainScreen(), true));
        assertEquals(1, serviceTokens());
    }

    /** The app started on its main screen, with the connections listed. */
    Activity mainScreen() throws InterruptedException {
        // Settings: untrusted servers are not blocked.
        RuntimeEnvironment.getApplication().getSharedPreferences("VPN_METADATA", 0).edit()
                .putBoolean("UNTRUSTED_SERVER_SETTING", false).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        long listed = System.currentTimeMillis() + 1000; // the connections list loads in the background
        until(() -> System.currentTimeMillis() > listed);
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the start's own permission requests
        }
        return main;
    }

    /** Turns the connect switch on (accepting the gateway's certificate when asked) and returns the VPN consent asked, or null. */
    Intent connect(Activity main, boolean certificatePrompt) throws InterruptedException {
        switchOn(main, certificatePrompt);
        Intent[] consent = new Intent[1];
        until(() -> (consent[0] = shadowOf(main).getNextStartedActivity()) != null);
        return consent[0];
    }

    void switchOn(Activity main, boolean certificatePrompt) throws InterruptedException {
        CompoundButton connect = main.findViewById(R.id.connectSwitch);
        connect.setChecked(true);
        if (certificatePrompt) {
            // The gateway's certificate is not one the device trusts: the user accepts it at the prompt.
            String accept = main.getString(R.string.certNotTrustedPositiveButton);
            until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && accept.contentEquals(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText()));
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }
}
