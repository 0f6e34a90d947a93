package com.pelvaro.citrixvpn;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.pelvaro.CitrixVPN.R;
import com.google.android.material.navigation.NavigationView;

/**
 * <h1>Base navigation activity</h1>
 * BaseNavigationActivity class of base navigation page
 *
 * <p>
 * This activity is the base class of all activities requiring
 * navigation menu.
 * </p>
 *
 */
@SuppressLint("Registered")
public class BaseNavigationActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
	 * Interface definition for a callback to be invoked when an item in this view has been
	 * clicked.
	 * @param item The item that was clicked
     *
	 */
	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// The ids are distinct, so at most one activity starts. The drawer closes for any item,
		// and returning true marks the item as selected.
		int id = item.getItemId();

        if (id == R.id.nav_home) {
            Intent intent = new Intent(BaseNavigationActivity.this, MainActivity.class);

            // bring the existing main activity to the top, clearing the activities above it
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

			startActivity(intent);
        }

		if (id == R.id.nav_statistics) {
			Intent intent = new Intent(BaseNavigationActivity.this, StatisticsActivity.class);
			// REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one.
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			startActivity(intent);
		}

		if (id == R.id.nav_settings) {
			Intent intent = new Intent(BaseNavigationActivity.this, SettingsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			startActivity(intent);
		}

		if (id == R.id.nav_logs) {
			Intent intent = new Intent(BaseNavigationActivity.this, LogActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			startActivity(intent);
		}

		if (id == R.id.nav_help) {
			Intent intent = new Intent(BaseNavigationActivity.this, HelpActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			startActivity(intent);
		}

		if (id == R.id.nav_about) {
			Intent intent = new Intent(BaseNavigationActivity.this, AboutActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			startActivity(intent);
		}

        // Any subclass layout using this listener needs a view with this id.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.startpage_drawer_layout);

        drawer.closeDrawer(GravityCompat.START);

		return true;
	}

    /**
	 * Standard back button behavior.
	 * If a navigation menu is currently open, pressing the back button will close it and take
	 * no further action (whereas the default behavior would be to return to the previous activity).
     *
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.startpage_drawer_layout);

        // The null check lets subclasses without a drawer fall back to the default back behavior.
        if ((drawer != null) && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
