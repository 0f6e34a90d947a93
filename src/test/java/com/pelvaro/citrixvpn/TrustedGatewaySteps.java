package com.pelvaro.citrixvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;

import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import standin.gateway.GatewayServer;

/** Connect steps against a gateway whose certificate the device trusts (pins, client certificates). */
public abstract class TrustedGatewaySteps extends ConnectSteps {
    /** Here the device trusts the gateway's certificate (pins are checked over the system's trust). */
    @BeforeClass
    public static void deviceTrustsTheGateway() throws Exception {
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("gateway", GatewayServer.CERTIFICATE.certificate());
        File file = File.createTempFile("trusted", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            trusted.store(out, "trust".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "trust");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** The device-management app's configuration: one profile for the gateway; user connections off. */
    void configure(String name, String key, String value, boolean alwaysOn) {
        Bundle restrictions = new Bundle();
        restrictions.putString("ServerAddress", gateway.url());
        restrictions.putString("VPNProfileName", name);
        restrictions.putString(key, value);
        restrictions.putBoolean("IsAlwaysOnVpn", alwaysOn);
        restrictions.putBoolean("DisableUserProfiles", true);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);
        app.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The VPN consent, if asked, granted (no credentials screen); the session the service starts with is the user's. Returns the service's start. */
    Intent signedInAs(String user) throws Exception {
        Intent service = await("the VPN service", () -> {
            Intent consent = shadowOf(main).getNextStartedActivity();
            if (consent != null) {
                assertNotEquals(AuthenticationActivity.class.getName(), String.valueOf(consent.getComponent() == null ? null : consent.getComponent().getClassName()));
                shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null);
            }
            return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        });
        assertEquals(user, signIn.user(service.getStringExtra("COOKIE").substring("NSC_AAAC=".length())));
        return service;
    }
}
