/*
 * Drives the main screen, navigation drawer, About, Help and Logs screens under Robolectric. The
 * outer test runs the nested OnDevice class through JUnitCore, so Robolectric's runner applies
 * only to OnDevice. Each screen is built by reflection from its class name, using the intent that
 * the previous click queued. The test therefore checks where a click leads by component name
 * before it builds that screen. Two shared helpers read the log zip served by LogProvider and find
 * a view by its text.
 */
package com.pelvaro.citrixvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.pelvaro.CitrixVPN.R;
import com.pelvaro.citrixvpn.logutils.LogProvider;
import com.pelvaro.citrixvpn.qrcode.BarcodeCaptureActivity;
import com.pelvaro.citrixvpn.totp.AddTotp;
import com.google.android.material.tabs.TabLayout;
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
 * The main screen (tabs, "+" menus), the drawer with About and Help, and the Logs screen, in the app as the
 * start runs it.
 */
public class MainScreenTest {
    @Test
    public void drawerAndLogsScreen() {
        // runClasses does not throw when a test fails; it collects the failures in Result, so each
        // trace is printed before the assertion to make the cause visible.
        Result result = JUnitCore.runClasses(OnDevice.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        assertTrue(result.wasSuccessful());
    }

    @RunWith(RobolectricTestRunner.class)
    public static class OnDevice {
        /**
         * Class.forName fails for a name that is not in the app's package, and asSubclass throws
         * if the class is not an Activity. setup takes the activity through create, start and
         * resume before it is returned.
         */
        static Activity open(String name, Intent intent) throws Exception {
            Class<? extends Activity> cls = Class.forName("com.pelvaro.citrixvpn." + name).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, intent).setup().get();
        }

        @Test
        public void eachDrawerItemOpensItsScreen() throws Exception {
            Activity main = open("MainActivity", null);
            // items and screens are parallel arrays: the drawer item at index i must start the
            // screen at index i. nav_home comes last and reopens MainActivity itself.
            int[] items = {R.id.nav_statistics, R.id.nav_settings, R.id.nav_logs, R.id.nav_help, R.id.nav_about, R.id.nav_home};
            String[] screens = {"StatisticsActivity", "SettingsActivity", "LogActivity", "HelpActivity", "AboutActivity", "MainActivity"};
            Activity[] shown = new Activity[items.length];
            for (int i = 0; i < items.length; i++) {
                main.findViewById(items[i]).performClick();
                // getNextStartedActivity removes the intent from the queue, so each pass sees only
                // the start from its own click. A click that starts nothing gives null and fails
                // at getComponent.
                Intent next = shadowOf(main).getNextStartedActivity();
                assertEquals("com.pelvaro.citrixvpn." + screens[i], next.getComponent().getClassName());
                // The built screens are kept in the same order as the arrays, so index 4 is About
                // and index 3 is Help below.
                shown[i] = open(screens[i], next);
            }

            // About: the version, the copyright and two links that open in the browser.
            Activity about = shown[4];
            // Only the prefix is fixed, so for example "Version 1.0.7" passes.
            assertTrue(((TextView) about.findViewById(R.id.etVersion)).getText().toString().startsWith("Version 1.0"));
            assertTrue(((TextView) about.findViewById(R.id.tvCopyRightInfo)).getText().toString().startsWith("Copyright"));
            for (int id : new int[] {R.id.tvPrivacyPolicy, R.id.tvUserAgreements}) {
                TextView link = about.findViewById(id);
                assertTrue(link.getMovementMethod() instanceof LinkMovementMethod);
                // Takes the first URLSpan across the whole text; a text without a link fails here
                // with an index error.
                URLSpan span = ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class)[0];
                span.onClick(link);
                // URLSpan.onClick starts a VIEW intent for its URL, so the started intent's data
                // must equal the span's URL parsed.
                assertEquals(Uri.parse(span.getURL()), shadowOf(about).getNextStartedActivity().getData());
            }

            // Help: each topic opens its page with its text; back closes the page.
            Activity help = shown[3];
            // topics and texts are parallel: the topic at index i must show the string at index i.
            int[] topics = {R.id.help_create_connection, R.id.help_open_connection, R.id.help_close_connection,
                    R.id.help_manage_connection, R.id.help_statistics, R.id.help_send_logs, R.id.help_settings,
                    R.id.help_gen_totp, R.id.help_add_token, R.id.help_register_push_notification,
                    R.id.help_respond_push_notification, R.id.help_auto_fill_totp_token};
            int[] texts = {R.string.createConn, R.string.openConn, R.string.closeConn, R.string.manageConn,
                    R.string.viewStats, R.string.sendLogs, R.string.settingsHelp, R.string.help_generate_totp_secret,
                    R.string.help_add_totp_token, R.string.help_register_for_push_notification,
                    R.string.help_respond_to_push_notification, R.string.help_autofill_totp_token};
            for (int i = 0; i < topics.length; i++) {
                help.findViewById(topics[i]).performClick();
                // A fresh HelpIndexActivity is built from the intent that the topic click queued,
                // so every topic gets its own page instance.
                Activity page = open("HelpIndexActivity", shadowOf(help).getNextStartedActivity());
                assertEquals(help.getString(texts[i]), ((TextView) page.findViewById(R.id.tvHelpContent)).getText().toString());
                page.findViewById(R.id.helpIndexButtonBack).performClick();
                // The back button must call finish(), which is what isFinishing reports.
                assertTrue(page.isFinishing());
            }
        }

        @Test
        public void tabsRememberedSecureTokensAndAddMenus() throws Exception {
            Activity main = open("MainActivity", null);
            TabLayout tabs = main.findViewById(R.id.sliding_tabs);
            View add = main.findViewById(R.id.add_new_item);

            // "+" on the connections tab opens the new-connection screen.
            add.performClick();
            // Relies on the connections tab being current when MainActivity opens in a new test.
            assertEquals(AddConnectionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

            // The tokens tab keeps its window out of screenshots; the connections tab does not.
            tabs.getChildAt(1).performClick();
            // Masks the window's flags, so other flags set on the window do not affect the check.
            assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

            // "+" on the tokens tab opens its menu: enter a key, or scan a code on a secured device.
            add.performClick();
            // fab_item2 belongs to the menu that the add click just opened.
            main.findViewById(R.id.fab_item2).performClick();
            assertEquals(AddTotp.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            // The device is marked secure before add is clicked again, ahead of choosing
            // fab_item1.
            shadowOf(main.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
            add.performClick();
            main.findViewById(R.id.fab_item1).performClick();
            assertEquals(BarcodeCaptureActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

            // The next start opens on the tab used last.
            Activity again = open("MainActivity", null);
            // Idling runs work posted on the main looper before the pager's current item is read.
            // Item 1 is the tokens tab clicked earlier in this test.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, ((ViewPager2) again.findViewById(R.id.pager)).getCurrentItem());
            assertTrue((again.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
            ((TabLayout) again.findViewById(R.id.sliding_tabs)).getChildAt(0).performClick();
            // Going back to tab 0 must clear FLAG_SECURE, so the masked value is exactly 0.
            assertEquals(0, (again.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE));
        }

        @Test
        public void logsScreenDebugSwitchClearAndEmail() throws Exception {
            // The application context is used here because the preferences and the content
            // resolver are read outside any activity.
            Context ctx = RuntimeEnvironment.getApplication();
            Activity main = open("MainActivity", null);
            main.findViewById(R.id.nav_logs).performClick();
            Activity logs = open("LogActivity", shadowOf(main).getNextStartedActivity());
            ShadowActivity shadow = shadowOf(logs);

            // Debug logging: the switch asks first, and only the answer turns it on.
            ((CompoundButton) logs.findViewById(R.id.enableLogSwitch)).setChecked(true);
            // Checking the switch only starts Transparent_EnableLog_Activity for a result. That
            // request is then answered with RESULT_OK and no data.
            ShadowActivity.IntentForResult ask = shadow.getNextStartedActivityForResult();
            assertEquals(Transparent_EnableLog_Activity.class.getName(), ask.intent.getComponent().getClassName());
            shadow.receiveResult(ask.intent, Activity.RESULT_OK, null);
            // Mode 0 is MODE_PRIVATE; the default of false makes a missing key fail the check.
            assertTrue(ctx.getSharedPreferences("VPN_METADATA", 0).getBoolean("DEBUG_LOGGING", false));
            // Read through CtxLog, so the setting must reach the logging library as well as the
            // preferences.
            assertEquals(15, CtxLog.getLevel());

            // Email logs: a chooser over ACTION_SEND carrying the LogProvider URI, which serves the logs' zip.
            CtxLog.Error("Test", "line before clearing");
            // The button is found by its visible label. If no view has that label, withText
            // returns null and the click throws.
            withText(logs.getWindow().getDecorView(), ctx.getString(R.string.emailLogs)).performClick();
            Intent chooser = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The chooser carries the real send intent in EXTRA_INTENT.
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(LogProvider.buildFetchLogsUri(), send.getParcelableExtra(Intent.EXTRA_STREAM));
            assertTrue(zippedLogs(ctx).contains("line before clearing"));

            // Clear logs: asks, then empties them, and the zip served next no longer holds the line.
            withText(logs.getWindow().getDecorView(), ctx.getString(R.string.clearLogs)).performClick();
            // The latest dialog is the clear confirmation; its positive button confirms.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Lets work posted by the confirmation finish before the zip is read again.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(zippedLogs(ctx).contains("line before clearing"));
        }

        /**
         * Concatenates the text of every entry in order and decodes it as UTF-8; a zip with no
         * entries gives an empty string. transferTo copies only the current entry, and
         * getNextEntry moves to the next.
         */
        static String zippedLogs(Context ctx) throws Exception {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = ctx.getContentResolver().openInputStream(LogProvider.buildFetchLogsUri());
                 ZipInputStream zip = new ZipInputStream(in)) {
                while (zip.getNextEntry() != null) zip.transferTo(text);
            }
            return text.toString(StandardCharsets.UTF_8);
        }

        /**
         * Depth-first, parent before children, and the first match wins. contentEquals compares
         * characters only, so spans in the text do not matter. Visibility is not checked, so a
         * hidden view can match. Null means nothing matched.
         */
        public static View withText(View view, String text) {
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
