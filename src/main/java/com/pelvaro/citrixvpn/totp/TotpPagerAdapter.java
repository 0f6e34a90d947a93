/*
 * Supplies a two-page pager, the connections list and the token list, with titles read from string
 * resources.
 */
package com.pelvaro.citrixvpn.totp;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.pelvaro.CitrixVPN.R;
import com.pelvaro.citrixvpn.VpnConnectionsFragment;
import com.pelvaro.worx.sdk.CtxLog;

public class TotpPagerAdapter extends FragmentStateAdapter {
	public static final String TAG = "e";

	/**
	 * The array length sets the page count, and its order must match the positions used in
	 * createFragment.
	 */
	private final int[] tabTitles = new int[] {
		R.string.tab_title_connections,
		R.string.tab_title_tokens
	};
	private final Context appContext;

	public TotpPagerAdapter(FragmentActivity fragmentActivity) {
		super(fragmentActivity);

		appContext = fragmentActivity.getApplicationContext();
	}

	@Override
	public Fragment createFragment(int position) {
		CtxLog.i(TAG, "Creating new fragment at position: %1$d", position);

		// Position 0 is connections; any other position gives the token page.
		return position == 0 ? VpnConnectionsFragment.newInstance() : TotpInfoFragment.newInstance();
	}

	public CharSequence getPageTitle(int position) {
		// Positions outside 0 and 1 throw an index error.
		return appContext.getString(tabTitles[position]);
	}

	@Override
	public int getItemCount() {
		return tabTitles.length;
	}
}
