/*
 * Runs process-wide startup: logging, version info, the last exit reason, analytics, dependency
 * injection, notification channels and activity lifecycle tracking. After that come optional SDK
 * tracking, the managed-restrictions receiver, stored TOTP tokens, and a local receiver for
 * always-on start broadcasts. Logging is set up before super.onCreate, so everything after it,
 * including the base class's startup, runs with logging in place.
 */
package com.pelvaro.citrixvpn;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import app.di3.AmlInitializer;
import app.log.Logger2;
import app.util.VpnUtils;
import app.vpn.ConnectionStore;

import com.pelvaro.citrixvpn.alwayson.AlwaysOnBroadcastReceiver;
import com.pelvaro.citrixvpn.athena.AmlClientDependencyImpl;
import com.pelvaro.citrixvpn.athena.AthenaHelper;
import com.pelvaro.citrixvpn.mdm.VpnRestrictionsReceiver;
import com.pelvaro.citrixvpn.totp.TotpRegistry;
import com.pelvaro.worx.sdk.CtxLog;

import java.util.List;

import tap.analytics.AnalyticsManager;

public class VpnApplication extends BaseApplication {

    /**
     * Never assigned in this class's own code; the injection component's inject call in onCreate
     * is the only step that can set them.
     */
    Logger2 athenaConfig;
    ConnectionStore securityConfig;
    VpnManager vpnSettings;

    private void initSdkTracking(){
        AmlInitializer.initialize(this, AmlClientDependencyImpl.INSTANCE);
    }

    private void registerRestrictionsIfManaged() {
        // The restrictions receiver is registered only when the device-admin check passes;
        // otherwise restriction-change broadcasts are not handled here.
        if (VpnUtils.hasDeviceAdmin(getApplicationContext())) {
            registerRestrictionsReceiver();
        }
    }

    private void logLastExitReason(Context context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ActivityManager am = context.getSystemService(ActivityManager.class);
            // Pid 0 selects every process of this package, and the limit of 1 keeps at most the
            // latest record, so the loop logs zero or one entry. Below API 30 nothing is logged.
            List<ApplicationExitInfo> exitReasons = am.getHistoricalProcessExitReasons(context.getPackageName(), 0, 1);
            for(ApplicationExitInfo exitInfo : exitReasons) {
                CtxLog.Info("VpnApplication", "Last app exit information: " + exitInfo.toString());
            }
        }
    }

    private void registerRestrictionsReceiver() {
        VpnUtils.registerReceiverCompat(true, this, new VpnRestrictionsReceiver(), new IntentFilter("android.intent.action.APPLICATION_RESTRICTIONS_CHANGED"));
    }

    @Override
    public void onCreate() {
        Context appContext = getApplicationContext();
        VpnUtils.initLogging(appContext);
        super.onCreate();
        com.pelvaro.worx.sdk.c_2.e("AppVersionInfo", VpnUtils.getAppVersion());
        com.pelvaro.worx.sdk.c_2.e("SystemWebViewVersion", VpnUtils.getWebViewVersion());

        logLastExitReason(appContext);
        AnalyticsManager.INSTANCE.initialize(appContext);
        VpnUtils.init(appContext);

        di.AppInjector.INSTANCE.getComponent().inject(this);

        VpnUtils.createVpnChannel(appContext);
        VpnUtils.createDefaultChannel(appContext);

        registerActivityLifecycleCallbacks(DeviceState.getInstance());

        // Tracking starts only when the helper reports it enabled, and this is checked once per
        // process start.
        if (AthenaHelper.getInstance().isAmlEnabled()) {
            initSdkTracking();
        }

        registerRestrictionsIfManaged();
        TotpRegistry.loadTokens(appContext);

        // Registered with the local broadcaster, so only broadcasts sent through it with this
        // exact action reach the always-on receiver singleton.
        broadcast.LocalBroadcaster.getInstance(appContext).registerReceiver(AlwaysOnBroadcastReceiver.getInstance(), new IntentFilter("com.pelvaro.citrixvpn.ALWAYS_ON_VPN_START"));
    }

}
