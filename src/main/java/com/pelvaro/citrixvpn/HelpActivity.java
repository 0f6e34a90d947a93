/*
 * Shows the help topic list under a toolbar with a navigation drawer. Tapping a topic maps the
 * view's id to a number and starts HelpIndexActivity with it as HELP_INDEX; that activity picks
 * the text for the number, so both mappings must stay in step.
 */
package com.pelvaro.citrixvpn;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.pelvaro.CitrixVPN.R;
import com.google.android.material.navigation.NavigationView;

/**
 * Activity listing the help topics
 */

public class HelpActivity extends BaseNavigationActivity {

    /**
     * used to open up the particular help content
     * @param helpIndex index of the help topic to show
     */
    private void openHelpIndex(int helpIndex) {
        Intent intent = new Intent(HelpActivity.this, com.pelvaro.citrixvpn.HelpIndexActivity.class);
        // HelpIndexActivity reads this key to choose the text.
        intent.putExtra("HELP_INDEX", helpIndex);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView, so the inflated layout uses it.
        setTheme(R.style.AppToolbar);
        setContentView(R.layout.activity_help);

        Toolbar toolbar =  findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Navigation drawer
        DrawerLayout drawer = findViewById(R.id.startpage_drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // Syncs the drawer icon with the drawer's current open or closed state.
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        // The activity itself handles drawer item selection.
        navigationView.setNavigationItemSelectedListener(this);
    }

    /**
     * Opens the help page of the clicked topic
     * @param view view
     */
    public void openHelpPage(View view) {
        // The numbers jump from 10 to 12, so HELP_INDEX 11 is never sent from here; an unmatched
        // id does nothing.
        int id = view.getId();
        if (id == R.id.help_create_connection) {
            openHelpIndex(1);
        } else if (id == R.id.help_open_connection) {
            openHelpIndex(2);
        } else if (id == R.id.help_close_connection) {
            openHelpIndex(3);
        } else if (id == R.id.help_manage_connection) {
            openHelpIndex(4);
        } else if (id == R.id.help_statistics) {
            openHelpIndex(5);
        } else if (id == R.id.help_send_logs) {
            openHelpIndex(6);
        } else if (id == R.id.help_settings) {
            openHelpIndex(7);
        } else if (id == R.id.help_gen_totp) {
            openHelpIndex(8);
        } else if (id == R.id.help_add_token) {
            openHelpIndex(9);
        } else if (id == R.id.help_register_push_notification) {
            openHelpIndex(10);
        } else if (id == R.id.help_respond_push_notification) {
            openHelpIndex(12);
        } else if (id == R.id.help_auto_fill_totp_token) {
            openHelpIndex(13);
        }
    }
}
