/*
 * Builds the VPN settings screen with a toolbar and navigation drawer, and ties one switch to the
 * block-untrusted-server preference. The switch starts from the stored value. Each change is
 * written back to the same private preferences file and sent, inverted, to an analytics user
 * property.
 */
package com.pelvaro.citrixvpn;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CompoundButton;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.pelvaro.CitrixVPN.R;
import com.pelvaro.worx.sdk.CtxLog;
import com.google.android.material.navigation.NavigationView;

import tap.analytics.AnalyticsManager;
import app.vpn.ConnectionStore;

/**
 * The activity for VPN settings
 */
public class SettingsActivity extends BaseNavigationActivity {
    private static final String TAG = SettingsActivity.class.getSimpleName();

    SwitchCompat blockUntrustedSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppToolbar);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.startpage_drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
            this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        SharedPreferences prefs = getSharedPreferences("VPN_METADATA", MODE_PRIVATE);
        // Defaults to true when nothing has been saved, so a fresh install shows the switch on and
        // reports allow_insecure_conn as "false".
        final boolean allowInsecureConn = prefs.getBoolean("UNTRUSTED_SERVER_SETTING", true);
        blockUntrustedSwitch = findViewById(R.id.blockUntrustedSwitch);
        blockUntrustedSwitch.setChecked(allowInsecureConn);
        // Sent on every screen creation, not only on change, so the analytics property is
        // refreshed from the stored value each time the screen opens.
        AnalyticsManager.INSTANCE.setUserProperty("allow_insecure_conn", !allowInsecureConn ? "true" : "false");
        // The listener reuses the prefs instance fetched above, so reads and writes go to the same
        // VPN_METADATA file.
        blockUntrustedSwitch.setOnCheckedChangeListener((compoundButton, checked) -> onUntrustedSettingChanged(prefs,compoundButton,checked));
    }

    /**
     * Persists a changed block-untrusted-server choice and reports its inverse to analytics.
     *
     * @param compoundButton
     * @param checked
     */
    private static void onUntrustedSettingChanged(SharedPreferences prefs, CompoundButton compoundButton, boolean checked ) {
        // Compares against the connection store's current flag rather than the preference. A
        // toggle that matches that flag writes nothing and reports nothing.
        if (ConnectionStore.getInstance().isBlockUntrustedEnabled() != checked) {
            CtxLog.b(TAG,"Block untrusted server setting changed to " + (checked ? "ON" : "OFF"));
            prefs.edit().putBoolean("UNTRUSTED_SERVER_SETTING",checked).apply();
            AnalyticsManager.INSTANCE.setUserProperty("allow_insecure_conn", !checked ? "true" : "false");
        }
    }
}
