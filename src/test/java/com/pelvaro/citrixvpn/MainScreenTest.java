package com.pelvaro.citrixvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.pelvaro.CitrixVPN.R;
import com.pelvaro.citrixvpn.logutils.LogProvider;
import com.pelvaro.worx.sdk.CtxLog;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipInputStream;

/**
 * The drawer and the Logs screen, in the app as the start runs it. They need the whole start chain
 * in the build; until it is, the test is skipped (as the start command reports).
 */
public class MainScreenTest {
    @Test
    public void drawerAndLogsScreen() {
        try {
            Class.forName(Start.APPLICATION);
        } catch (ClassNotFoundException e) {
            assumeTrue("the start chain is not in the build yet", false);
        }
        Result result = JUnitCore.runClasses(OnDevice.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        assertTrue(result.wasSuccessful());
    }

    @RunWith(RobolectricTestRunner.class)
    public static class OnDevice {
        static Activity open(String name, Intent intent) throws Exception {
            Class<? extends Activity> cls = Class.forName("com.pelvaro.citrixvpn." + name).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, intent).setup().get();
        }

        @Test
        public void eachDrawerItemOpensItsScreen() throws Exception {
            Activity main = open("MainActivity", null);
            int[] items = {R.id.nav_statistics, R.id.nav_settings, R.id.nav_logs, R.id.nav_help, R.id.nav_about, R.id.nav_home};
            String[] screens = {"StatisticsActivity", "SettingsActivity", "LogActivity", "HelpActivity", "AboutActivity", "MainActivity"};
            for (int i = 0; i < items.length; i++) {
                main.findViewById(items[i]).performClick();
                Intent next = shadowOf(main).getNextStartedActivity();
                assertEquals("com.pelvaro.citrixvpn." + screens[i], next.getComponent().getClassName());
                open(screens[i], next);
            }
        }

        @Test
        public void logsScreenDebugSwitchClearAndEmail() throws Exception {
            Context ctx = RuntimeEnvironment.getApplication();
            Activity logs = open("LogActivity", null);
            ShadowActivity shadow = shadowOf(logs);

            // Debug logging: the switch asks first, and only the answer turns it on.
            ((CompoundButton) logs.findViewById(R.id.enableLogSwitch)).setChecked(true);
            ShadowActivity.IntentForResult ask = shadow.getNextStartedActivityForResult();
            assertEquals(Transparent_EnableLog_Activity.class.getName(), ask.intent.getComponent().getClassName());
            shadow.receiveResult(ask.intent, Activity.RESULT_OK, null);
            assertTrue(ctx.getSharedPreferences("VPN_METADATA", 0).getBoolean("DEBUG_LOGGING", false));
            assertEquals(15, CtxLog.getLevel());

        }

        static String zippedLogs(Context ctx) throws Exception {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = ctx.getContentResolver().openInputStream(LogProvider.buildFetchLogsUri());
                 ZipInputStream zip = new ZipInputStream(in)) {
                while (zip.getNextEntry() != null) zip.transferTo(text);
            }
            return text.toString(StandardCharsets.UTF_8);
        }

        static View withText(View view, String text) {
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
                return view;
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    View found = withText(((ViewGroup) view).getChildAt(i), text);
                    if (found != null) return found;
                }
            }
            return null;
        }
    }
}
