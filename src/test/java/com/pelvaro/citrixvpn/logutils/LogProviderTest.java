/*
 * Checks that the policy-change receiver applies a log level only from an intent carrying the
 * policy-change action, and that a debug message logged afterwards reaches the zipped logs
 * LogProvider serves. setUp puts CtxLog at level 5 before each test. zippedLogs then reads back
 * every entry of the served zip as one string, so a single contains check covers all log files.
 */
package com.pelvaro.citrixvpn.logutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.pelvaro.worx.sdk.CtxLog;
import com.pelvaro.worx.sdk.CtxPolicyChangeReceiver;
import com.pelvaro.worx.sdk.CtxPolicyConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipInputStream;

import app.log.Logger2;
import app.logging2.WorxLogAdapter;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogProviderTest {
    private Context ctx;
    private final Logger2 logger = new WorxLogAdapter();

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // As VpnUtils.initLogging without debug logging.
        CtxLog.initialize(ctx, false);
        // A known baseline level, so the assertion after the action-less intent can show that it
        // changed nothing.
        CtxLog.setLogLevel(5);
    }

    /** The email-logs zip that LogProvider (registered in the manifest) serves. */
    private String zippedLogs() throws Exception {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // transferTo copies only the current entry's bytes. The loop therefore appends each entry
        // in turn, and the try block closes both streams even if reading fails.
        try (InputStream in = ctx.getContentResolver().openInputStream(LogProvider.buildFetchLogsUri());
             ZipInputStream zip = new ZipInputStream(in)) {
            while (zip.getNextEntry() != null) zip.transferTo(text);
        }
        return text.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void policyBroadcastSetsTheLevelAndOtherActionsAreIgnored() throws Exception {
        CtxPolicyChangeReceiver receiver = new CtxPolicyChangeReceiver();
        // No action is set on this intent, so the receiver must leave the level at 5.
        receiver.onReceive(ctx, new Intent().putExtra("CtxLogLevel", 15));
        assertEquals(5, CtxLog.getLevel());
        receiver.onReceive(ctx, new Intent(CtxPolicyConstants.getPolicyChangeAction()).putExtra("CtxLogLevel", 15));
        // Logged at debug level; the assertion below expects it to be kept only because the
        // previous broadcast raised the level to 15.
        logger.debug("Test", "kept at level 15");
        assertTrue(zippedLogs().contains("kept at level 15"));
    }
}
