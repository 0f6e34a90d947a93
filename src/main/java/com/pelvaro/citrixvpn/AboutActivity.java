package com.pelvaro.citrixvpn;

import app.util.VpnUtils;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.pelvaro.CitrixVPN.R;
import com.pelvaro.worx.sdk.CtxLog;
import com.google.android.material.navigation.NavigationView;

/**
 * <h1>About activity</h1>
 * AboutActivity class of about page
 *
 * <p>
 * This class contains a default constructor, and an override method onCreate
 * </p>
 *
 */
public class AboutActivity extends BaseNavigationActivity {
    private static final String LOG_TAG = AboutActivity.class.getSimpleName();

    /**
     * <h1>On create</h1>
     * onCreate method function, call and display the context in this activity.
     *
     * <p>
     * This method is called when created.
     * </p>
     *
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout picks up the toolbar
        // style; views created before this call would keep the old theme.
        setTheme(R.style.AppToolbar);
        setContentView(R.layout.activity_about);

        TextView privacy = (TextView)findViewById(R.id.tvPrivacyPolicy);

        // LinkMovementMethod makes links embedded in the text respond to taps; without it they
        // render but stay inert.
        privacy.setMovementMethod(LinkMovementMethod.getInstance());

        TextView agreement = (TextView)findViewById(R.id.tvUserAgreements);

        agreement.setMovementMethod(LinkMovementMethod.getInstance());

        CtxLog.g(LOG_TAG, "get copyright related info");

        TextView disclaimer = (TextView)findViewById(R.id.tvCopyRightInfo);

        Object[] disclaimerArgs = new Object[] {getResources().getString(R.string.aboutCitrixVpn)};

        disclaimer.setText(String.format(getString(R.string.aboutCitrixSsoText), disclaimerArgs));

        TextView version = (TextView) findViewById(R.id.etVersion);

        // The version template's single placeholder is filled with the value from
        // VpnUtils.getAppVersion.
        version.setText( String.format(getResources().getString(R.string.versionInfo), VpnUtils.getAppVersion()));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.startpage_drawer_layout);

        androidx.appcompat.app.ActionBarDrawerToggle toggle = new androidx.appcompat.app.ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.addDrawerListener(toggle);

        // syncState matches the toolbar's drawer indicator to the drawer's current open or closed
        // state.
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

        navigationView.setNavigationItemSelectedListener(this);
    }
}
