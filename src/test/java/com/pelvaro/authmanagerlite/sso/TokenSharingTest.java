package com.pelvaro.authmanagerlite.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.PersistableBundle;

import app.di.WHKoinHolder;
import app.di3.KoinHolder;
import authmanager.provider.AccountValuesMapper;
import authmanager.provider.TokenProviderClient;
import com.google.gson.Gson;
import com.pelvaro.authmanagerlite.customtab.CCTabDSAuthLogoutActivity;
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse;
import com.pelvaro.authmanagerlite.data.model.TokenType;
import com.pelvaro.citrixvpn.TrustedGatewaySteps;
import com.pelvaro.citrixvpn.athena.AthenaHelper;
import com.pelvaro.citrixvpn.customtabs.WebSignInScreen;
import keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;
import standin.StoreServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** Token sharing with trusted apps, in the app as Android starts it with the AML flag on. */
@RunWith(RobolectricTestRunner.class)
public class TokenSharingTest {
    /** Before the first app starts (a static block runs only once the first test's app is up). */
    @BeforeClass
    public static void amlOn() {
        System.setProperty("features.aml", "true");
        AndroidKeyStoreProvider.install();
    }

    private static final String SIBLING = "com.example.sibling";
    private static final String STRANGER = "com.example.stranger";
    private static final String STORE = "https://store.example/";
    /** Arrays.hashCode of these bytes, the hash Signature.hashCode gives, is a trusted one (6409724). */
    private static final byte[] TRUSTED_CERT = {-24, -2, 5, -5, 9};

    private final Application app = RuntimeEnvironment.getApplication();
    private Recorder sibling;
    private ContentProvider provider;

    @Before
    public void setUp() {
        install(SIBLING, TRUSTED_CERT);
        install(STRANGER, new byte[]{1, 2, 3});
        sibling = Robolectric.setupContentProvider(Recorder.class, SIBLING + ".tokenprovider");
        // The manifest's provider; the app itself is the caller until a test says otherwise.
        provider = ShadowContentResolver.getProvider(Uri.parse("content://" + app.getPackageName() + ".tokenprovider"));
        shadowOf(provider).setCallingPackage(app.getPackageName());
        ContentValues token = new ContentValues();
        token.put("userId", "alice");
        token.put("authDomain", "corp");
        token.put("realm", "Store");
        token.put("service", STORE);
        token.put("storeUrl", STORE);
        token.put("isActiveUser", "1");
        token.put("tokenType", "1");
        token.put("data", "token-123");
        app.getContentResolver().insert(TokenContentProvider.Companion.getTokensUri(), token);
    }

    @Test
    public void trustedAppReadsAndWritesUnknownAppIsRefused() {
        // VpnApplication started the AML container (AmlInitializer, then WHModule's).
        assertNotNull(WHKoinHolder.INSTANCE.getKoin());
        shadowOf(provider).setCallingPackage(SIBLING);
        Cursor cursor = app.getContentResolver().query(TokenContentProvider.Companion.getTokensUri(), new String[]{"data"}, "realm=?", new String[]{"Store"}, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("token-123", cursor.getString(0));
        ContentValues detail = new ContentValues();
        detail.put("userId", "alice");
        detail.put("authDomain", "corp");
        detail.put("storeUrl", "https://other.example/");
        detail.put("displayName", "Alice");
        app.getContentResolver().insert(TokenContentProvider.Companion.getUserInfoUri(), detail);
        cursor = app.getContentResolver().query(TokenContentProvider.Companion.getUserInfoUri(), new String[]{"storeUrl"}, "displayName=?", new String[]{"Alice"}, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("https://other.example/", cursor.getString(0));

        shadowOf(provider).setCallingPackage(STRANGER);
        assertNull(app.getContentResolver().query(TokenContentProvider.Companion.getTokensUri(), new String[]{"data"}, null, null, null));
    }

    @Test
    public void activeStoreFromTrustedAppIsSentBack() throws Exception {
        // No store is active here yet: the app's lookup (as VpnManager and AthenaTokenService make it) asks the trusted app.
        app.getContentResolver().delete(TokenContentProvider.Companion.getCleanDatabaseUri(), null, null);
        sibling.activeStore = STORE;
        assertEquals(STORE, AthenaHelper.getInstance().getActiveStoreUrl());

        run(UpdateActiveStoreToTrustedAppsService.class, 4);
        assertEquals("content://" + SIBLING + ".tokenprovider/v1/userdetail/updateActiveStore", sibling.calls.get(0).first);
        assertEquals("1", sibling.calls.get(0).second.getAsString("isActiveStore"));
    }

    /** Runs the job the app scheduled, as the system does, until it finishes. */
    private void run(Class<? extends JobService> service, int id) throws InterruptedException {
        JobInfo info = containerContext().getSystemService(JobScheduler.class).getPendingJob(id);
        assertEquals(service.getName(), info.getService().getClassName());
        run(service, info.getExtras());
    }

    /** The container, like the process, outlives a test's app: it schedules jobs and starts screens with the context it holds. */
    private static Context containerContext() {
        return KoinHolder.instance.getKoin().get(kotlin.jvm.JvmClassMappingKt.getKotlinClass(Context.class), null, null);
    }

    /** The next screen the container's context started: its app's instrumentation records it (each test's app has its own). */
    private static Intent startedByContainer() {
        ActivityThread thread = ReflectionHelpers.getField(((Application) containerContext()).getBaseContext(), "mMainThread");
        return ReflectionHelpers.callInstanceMethod(Shadow.extract(thread.getInstrumentation()), "getNextStartedActivity");
    }

    private void run(Class<? extends JobService> service, PersistableBundle extras) throws InterruptedException {
        JobService job = Robolectric.buildService(service).create().get();
        job.onStartJob(new JobParameters(null, null, 1, extras, null, null, 0,
                false, false, false, null, null, null));
        for (int i = 0; i < 100 && !shadowOf(job).getIsJobFinished(); i++) {
            Thread.sleep(50);
        }
        assertTrue(shadowOf(job).getIsJobFinished());
    }

    /**
     * Runs an action job with its "Data", as JobScheduler would: nothing in the app schedules these (nor the copy job);
     * the token is then gone here, and the trusted app got the same notice.
     */
    private void runAction(Class<? extends JobService> service, String data, String path) throws InterruptedException {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("Data", data);
        run(service, extras);
        assertFalse(app.getContentResolver().query(TokenContentProvider.Companion.getTokensUri(), null, null, null, null).moveToFirst());
        assertEquals("content://" + SIBLING + ".tokenprovider/" + path, sibling.calls.get(0).first);
    }

    @Test
    public void offlineLogoutReachesTrustedApp() throws Exception {
        runAction(OfflineLogoutService.class, STORE, "v1/logout");
    }

    /**
     * The store's logout after a DS-auth sign-in: the store app has copied its primary token into the app as the
     * copy job posts one (the token_key row, its data the stored request-token response with the web logoff URL).
     * The job ends it at the store's token service and opens the logoff page on the logout screen, in a Custom Tab.
     */
    @Test
    public void storeLogoutReachesTrustedApp() throws Exception {
        // The device trusts the store's token service, and a browser offering Custom Tabs is installed.
        TrustedGatewaySteps.deviceTrustsTheGateway();
        WebSignInScreen.installCustomTabsBrowser(app);
        try (StoreServer store = new StoreServer(new Properties())) {
            String primary = store.signIn(60_000).replaceAll(".*\"m_value\":\\{\"m_value\":\"([^\"]*)\".*", "$1");
            String logoff = store.url() + "/auth/logoff";
            Gson gson = KoinHolder.instance.getKoin().get(kotlin.jvm.JvmClassMappingKt.getKotlinClass(Gson.class), null, null);
            RequestTokenResponse response = new RequestTokenResponse("Store", "-", "-", "-", primary,
                    System.currentTimeMillis() + 60_000, logoff, store.url() + "/auth/destroytoken");
            shadowOf(provider).setCallingPackage(SIBLING);
            new TokenProviderClient().insertValues(app.getPackageName(), "v1/token", new AccountValuesMapper().toAccountValues(
                    new String[]{"corp", "Store", STORE, store.challenge("Store", STORE), gson.toJson(response), "alice", "",
                            TokenType.PRIMARY.getValue(), STORE, "1", "1", "", "", ""}));
            shadowOf(provider).setCallingPackage(app.getPackageName());

            runAction(LogoutService.class, STORE, "v1/logout");
            Intent started = startedByContainer();
            assertEquals(CCTabDSAuthLogoutActivity.class.getName(), started.getComponent().getClassName());
            // Android starts only a screen the manifest declares.
            assertNotNull(app.getPackageManager().resolveActivity(started, 0));
            assertEquals(logoff, started.getStringExtra("extra_launch_url"));
            // The screen opens the logoff page in the browser's Custom Tab, and closes once the user is back from it.
            ActivityController<CCTabDSAuthLogoutActivity> screen =
                    Robolectric.buildActivity(CCTabDSAuthLogoutActivity.class, started).setup();
            Intent tab = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, tab.getAction());
            assertEquals(logoff, tab.getDataString());
            assertEquals("org.example.browser", tab.getPackage());
            assertFalse(screen.get().isFinishing());
            screen.pause().resume();
            assertTrue(screen.get().isFinishing());
        }
    }

    @Test
    public void databaseWipeReachesTrustedApp() throws Exception {
        runAction(CleanDatabaseService.class, "clean", "v1/cleanDatabase");
    }

    @Test
    public void authDomainChangeReachesTrustedApp() throws Exception {
        runAction(AuthDomainChangedService.class, "corp", "v1/authDomainChanged");
    }

    @Test
    public void tokenIsCopiedIntoTrustedApp() throws Exception {
        PersistableBundle extras = new PersistableBundle();
        extras.putStringArray("token_key", new String[]{"corp", "Store", STORE, "challenge",
                "token-123", "alice", "", "1", STORE, "1", "1", "", "", ""});
        run(CopyDSAuthToTrustedAppsService.class, extras);
        assertEquals("content://" + SIBLING + ".tokenprovider/v1/token", sibling.calls.get(0).first);
        assertEquals("token-123", sibling.calls.get(0).second.getAsString("data"));
    }

    private void install(String packageName, byte[] certificate) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[]{new Signature(certificate)};
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** A trusted app's token provider: keeps what it is given, and answers its active store. */
    public static class Recorder extends ContentProvider {
        final List<android.util.Pair<String, ContentValues>> calls = new ArrayList<>();
        String activeStore;

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) { calls.add(android.util.Pair.create(uri.toString(), values)); return uri; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            if (activeStore == null || !uri.getPath().endsWith("/activeStore")) return null;
            MatrixCursor cursor = new MatrixCursor(new String[]{"storeUrl"});
            cursor.addRow(new Object[]{activeStore});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { calls.add(android.util.Pair.create(uri.toString(), null)); return 1; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { calls.add(android.util.Pair.create(uri.toString(), v)); return 1; }
    }
}
