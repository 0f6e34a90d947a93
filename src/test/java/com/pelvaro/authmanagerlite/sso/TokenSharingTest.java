package com.pelvaro.authmanagerlite.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobParameters;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.PersistableBundle;

import keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Token sharing with trusted apps: the token provider's caller check and a copy job. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TokenSharingTest {
    private static final String SIBLING = "com.example.sibling";
    private static final String STRANGER = "com.example.stranger";
    /** Arrays.hashCode of these bytes, the hash Signature.hashCode gives, is a trusted one (6409724). */
    private static final byte[] TRUSTED_CERT = {-24, -2, 5, -5, 9};

    private Application app;
    private TokenContentProvider provider;

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        app = RuntimeEnvironment.getApplication();
        install(SIBLING, TRUSTED_CERT);
        install(STRANGER, new byte[]{1, 2, 3});
        provider = Robolectric.setupContentProvider(TokenContentProvider.class, app.getPackageName() + ".tokenprovider");
    }

    @Test
    public void providerServesStoredTokenToTrustedCallerOnly() {
        ContentValues token = new ContentValues();
        token.put("userId", "alice");
        token.put("authDomain", "corp");
        token.put("realm", "Store");
        token.put("service", "https://store.example/");
        token.put("tokenType", "1");
        token.put("data", "token-123");
        shadowOf(provider).setCallingPackage(app.getPackageName());
        provider.insert(TokenContentProvider.Companion.getTokensUri(), token);

        shadowOf(provider).setCallingPackage(SIBLING);
        Cursor cursor = provider.query(TokenContentProvider.Companion.getTokensUri(), new String[]{"data"}, "realm=?", new String[]{"Store"}, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("token-123", cursor.getString(0));

        shadowOf(provider).setCallingPackage(STRANGER);
        assertNull(provider.query(TokenContentProvider.Companion.getTokensUri(), new String[]{"data"}, null, null, null));
    }

    @Test
    public void copyJobInsertsTokenIntoTrustedApp() throws Exception {
        Recorder sibling = Robolectric.setupContentProvider(Recorder.class, SIBLING + ".tokenprovider");
        PersistableBundle extras = new PersistableBundle();
        extras.putStringArray("token_key", new String[]{"corp", "Store", "https://store.example/", "challenge",
                "token-123", "alice", "", "1", "https://store.example/", "1", "1", "", "", ""});
        CopyDSAuthToTrustedAppsService job = Robolectric.buildService(CopyDSAuthToTrustedAppsService.class).create().get();
        job.onStartJob(new JobParameters(null, null, 1, extras, null, null, 0,
                false, false, false, null, null, null));
        for (int i = 0; i < 100 && !shadowOf(job).getIsJobFinished(); i++) {
            Thread.sleep(50);
        }
        assertEquals(1, sibling.inserted.size());
        assertEquals("content://" + SIBLING + ".tokenprovider/v1/token", sibling.inserted.get(0).first.toString());
        assertEquals("token-123", sibling.inserted.get(0).second.getAsString("data"));
    }

    private void install(String packageName, byte[] certificate) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[]{new Signature(certificate)};
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** A trusted app's token provider: keeps what it is given. */
    public static class Recorder extends ContentProvider {
        final List<android.util.Pair<Uri, ContentValues>> inserted = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) { inserted.add(android.util.Pair.create(uri, values)); return uri; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
