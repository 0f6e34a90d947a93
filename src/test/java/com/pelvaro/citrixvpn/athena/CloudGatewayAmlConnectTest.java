package com.pelvaro.citrixvpn.athena;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;

import com.pelvaro.CitrixVPN.R;
import com.pelvaro.authmanagerlite.sso.TokenContentProvider;

import keystore.AndroidKeyStoreProvider;

import org.junit.BeforeClass;
import standin.StoreServer;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The cloud-gateway connect from the main screen with the AML flag on: the store app has shared its sign-in (the active
 * store and its primary token) through the app's token provider; the service token comes through the token provider's
 * repository: the gateway's challenge, the store's own challenge, the cached primary token, the request-token POST.
 */
public class CloudGatewayAmlConnectTest extends CloudGatewayConnectTest {
    @BeforeClass
    public static void amlOn() {
        System.setProperty("features.aml", "true");
        AndroidKeyStoreProvider.install();
    }

    /** The device trusts the store's and the gateway's certificates (as installed authorities): the token provider's client uses the platform's trust. */
    void deviceTrustsServers() throws Exception {
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("store", store.https.certificate());
        trusted.setCertificateEntry("gateway", gateway.certificate());
        File file = File.createTempFile("trusted", ".p12");
        try (FileOutputStream out = new FileOutputStream(file)) {
            trusted.store(out, "trusted".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "trusted");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** The store app copies its sign-in into the app's token provider, as a trusted app does; cachedUntil is the token's expiry it knows. */
    void storeAppSharesSignIn(String primary, long cachedUntil) {
        Context context = RuntimeEnvironment.getApplication();
        ContentProvider provider = context.getContentResolver().acquireContentProviderClient(TokenContentProvider.Companion.getTokensUri())
                .getLocalContentProvider();
        shadowOf(provider).setCallingPackage("com.pelvaro.Receiver");
        ContentValues token = new ContentValues();
        token.put("userId", "alice");
        token.put("authDomain", "example");
        token.put("realm", StoreServer.realm("Store"));
        token.put("service", store.url() + "/");
        token.put("tokenType", "1");
        token.put("data", "{\"tokenForService\":\"Store\",\"tokenIssuedDate\":\"-\",\"tokenExpiryDate\":\"-\",\"tokenLifeTime\":\"-\",\"token\":\""
                + primary.replaceAll(".*\"m_value\":\\{\"m_value\":\"([^\"]*)\".*", "$1") + "\",\"tokenExpiryUTCMillis\":" + cachedUntil
                + ",\"serviceHintUrl\":\"" + store.url() + "/auth/destroytoken\"}");
        token.put("storeUrl", store.url());
        token.put("isActiveUser", "1");
        token.put("isActiveStore", "1");
        assertNotNull(provider.insert(TokenContentProvider.Companion.getTokensUri(), token));
        // The app's own calls, which Android names with the app's package.
        shadowOf(provider).setCallingPackage(context.getPackageName());
    }

    @Override
    @Test
    public void switchSignsInWithAServiceTokenFromTheStore() throws Exception {
        servers();
        String primary = storeApp(60_000);
        managedConnection();
        deviceTrustsServers();
        Activity main = mainScreen();
        storeAppSharesSignIn(primary, System.currentTimeMillis() + 60_000);
        Intent consent = connect(main, true);
        assertNotNull("no VPN consent asked after sign-in", consent);
        assertEquals(1, serviceTokens());
        // The user turns down the VPN consent and connects again: the gateway's challenge and the primary token come from the cache.
        shadowOf(main).receiveResult(consent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent second = connect(main, false);
        assertNotNull("no VPN consent asked on the second connect", second);
        assertEquals(2, serviceTokens());
        // The store ends the primary token; the copy the app holds still looks live: the store's refusal is reported.
        store.signOut();
        shadowOf(main).receiveResult(second, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        switchOn(main, false);
        String expired = main.getString(R.string.authenticate_with_workspace_message);
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && expired.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertEquals(expired, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(2, serviceTokens());
    }
}
