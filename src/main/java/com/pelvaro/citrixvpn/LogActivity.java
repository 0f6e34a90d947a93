/*
 * Shows app and device details and lets the user turn debug logging on or off, clear crash logs
 * and send the logs by email. Turning logging on goes through a helper activity started with
 * request code 1001, and onActivityResult turns its answer into a call to setDebugLogging. Turning
 * it off calls setDebugLogging directly. Clearing logs waits for the user to confirm in a dialog.
 * The email and the on-screen text both use buildDeviceInfo, and the email attaches the zip that
 * LogProvider serves.
 */
package com.pelvaro.citrixvpn;

import app.util.VpnUtils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.pelvaro.CitrixVPN.R;
import com.pelvaro.citrixvpn.logutils.LogProvider;
import com.pelvaro.worx.sdk.CtxLog;
import com.google.android.material.navigation.NavigationView;

import java.io.File;

public class LogActivity extends BaseNavigationActivity {

  private static final String TAG = LogActivity.class.getSimpleName();
  /**
   * Kept as a field so onActivityResult can uncheck it when the helper activity cancels.
   */
  SwitchCompat debugSwitch;

  /**
   * Runs from the dialog's positive button. It removes CrashLogs.txt from the app-private
   * "CtxLogs" directory; a missing file or a failed delete is only logged, and the method always
   * ends by logging "Cleared Logs".
   */
  private void clearCrashLogs(DialogInterface dialog, int which) {
    CtxLog.u();
    // Drops the zip LogProvider holds, so the next fetch zips the emptied logs.
    getContentResolver().delete(LogProvider.buildFetchLogsUri(), null, null);
    String dir = getBaseContext().getDir("CtxLogs", Context.MODE_PRIVATE).getAbsolutePath();
    CtxLog.g(TAG, "log : " + dir);
    File tracelog = new File(dir, "CrashLogs.txt");
    if (tracelog.exists()) {
      CtxLog.b(TAG, "crash log file exists, deleting.");
      boolean success = tracelog.delete();
      if (!success) {
        CtxLog.g(TAG, "failed to delete crash log file");
      }
    } else {
      CtxLog.b(TAG, "crash log file doesn't exist");
    }
    CtxLog.Info(TAG, "Cleared Logs");
  }

  private static void onClearLogsCancelled(DialogInterface dialog, int which) {
    CtxLog.Info(TAG, "Logs not cleared");
  }

  /**
   * Checking the switch while logging is off starts the helper activity and changes nothing yet;
   * the result arrives in onActivityResult. Every other case falls to the else branch, which
   * writes the off state at level 5.
   */
  private void onDebugLogToggled(CompoundButton buttonView, boolean isChecked) {
    if (isChecked && !VpnUtils.isDebugLogging()) {
      CtxLog.Detail(TAG, "enabling debug logging");
      final Intent i = new Intent(this, Transparent_EnableLog_Activity.class);
      startActivityForResult(i, 1001);
    } else {
      CtxLog.Detail(TAG, "disabling debug logging");
      setDebugLogging(false, 5);
    }
  }

  /**
   * Sets the flag in VpnUtils, stores it as DEBUG_LOGGING in the "VPN_METADATA" preferences with
   * apply(), which writes in the background, then passes the level to CtxLog.D. Callers here pass
   * 15 when turning logging on and 5 when turning it off.
   */
  private void setDebugLogging(boolean isChecked, int logLevel) {
    VpnUtils.setDebugLogging(isChecked);
    final SharedPreferences.Editor editor = getSharedPreferences(
        "VPN_METADATA", Context.MODE_PRIVATE).edit();
    editor.putBoolean("DEBUG_LOGGING", isChecked).apply();
    CtxLog.D(logLevel);
  }

  /**
   * Builds a description of the app and the device.
   *
   * @return deviceInfo String
   */
  String buildDeviceInfo() {
    // Adds one line per item, each starting with "\n ": the app name and version, the OS version
    // with the incremental build, API level, device, model and product, build ID, manufacturer,
    // release and codename, and finally the WebView version.
    CtxLog.Detail(TAG, "get device info");

    // Device Information
    String device = "\n" + getResources().getString(R.string.citrixSecureAccessForAndroid)
        + " " + String.format(getResources().getString(R.string.versionInfo),
        VpnUtils.getAppVersion());
    final String OS_LABEL = "os.version";
    device = device + "\n "
        + getResources().getString(R.string.osVersion) + " " + System.getProperty(OS_LABEL)
        + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
    device = device + "\n " + getResources().getString(R.string.osApiLevel) + " "
        + android.os.Build.VERSION.SDK_INT;
    device = device + "\n " + getResources().getString(R.string.device) + " "
        + android.os.Build.DEVICE;
    device = device + "\n " + getResources().getString(R.string.modelNProduct) + " "
        + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")";
    device = device + "\n " + getResources().getString(R.string.deviceId) + " " + android.os.Build.ID;
    device = device + "\n " + getResources().getString(R.string.manufacturer) + " "
        + Build.MANUFACTURER;

    device = device + "\n " + getResources().getString(R.string.androidVersion) + " "
        + Build.VERSION.RELEASE + " " + Build.VERSION.CODENAME;

    device = device + "\n " + VpnUtils.getWebViewVersion();

    return device;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // 1001 matches the request made in onDebugLogToggled, and any result code other than OK or
    // CANCELED is ignored. After a cancel, setChecked(false) calls onDebugLogToggled again with
    // false, which writes the off state a second time and keeps the switch in line with the stored
    // flag.
    if (requestCode == 1001) {
      if (resultCode == Activity.RESULT_OK) {
        setDebugLogging(true, 15);
      } else if (resultCode == Activity.RESULT_CANCELED) {
        setDebugLogging(false, 5);
        debugSwitch.setChecked(false);
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  public void onClearLogsClicked(View view) {
    // The positive button clears the crash logs through clearCrashLogs; the negative button only
    // logs that nothing was cleared.
    AlertDialog.Builder builder = new AlertDialog.Builder(
        new ContextThemeWrapper(this, R.style.AppToolbarDialog));

    builder.setTitle(R.string.acceptClearLogsMessage);
    builder.setPositiveButton(R.string.agreeClearLogs, (dialog, which) -> clearCrashLogs(dialog, which));
    builder.setNegativeButton(R.string.dontClearLogs, (dialog, which) -> onClearLogsCancelled(dialog, which));

    AlertDialog alertDialog = builder.create();
    alertDialog.show();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTheme(R.style.AppToolbar);
    setContentView(R.layout.activity_log);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.startpage_drawer_layout);
    ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
        this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

    drawer.addDrawerListener(toggle);
    toggle.syncState();
    NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
    navigationView.setNavigationItemSelectedListener(this);

    String deviceInfo = buildDeviceInfo();
    TextView tv = (TextView) (findViewById(R.id.TextView01));
    tv.setTextColor(Color.DKGRAY);
    tv.setText(deviceInfo);

    debugSwitch = (SwitchCompat) findViewById(R.id.enableLogSwitch);
    // The saved state is applied before the listener is attached, so restoring it here does not
    // start the helper activity.
    if (VpnUtils.isDebugLogging()) {
      debugSwitch.setChecked(true);
    }

    debugSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onDebugLogToggled(buttonView, isChecked));
  }

  public void onEmailLogsClicked(View view) {
    CtxLog.Info(TAG, "emailing logs..");
    // The logs are attached by content URI rather than as a file, and the same device text shown
    // on screen becomes the message body.
    Uri uri = LogProvider.buildFetchLogsUri();
    Intent email = new Intent(Intent.ACTION_SEND);
    email.setType("application/zip");
    email.putExtra(Intent.EXTRA_STREAM, uri);
    email.putExtra(Intent.EXTRA_EMAIL, "");
    email.putExtra(Intent.EXTRA_TEXT, buildDeviceInfo());
    email.putExtra(Intent.EXTRA_SUBJECT, "Example VPN Logs");
    startActivity(Intent.createChooser(email, "Send Email..."));
  }
}
