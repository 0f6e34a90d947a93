/*
 * Holds everything needed to redraw one token row. When it runs on the row's handler, it starts a
 * countdown from the current remaining time that ticks each second. The timer calls setRemaining
 * on finish, so only the first run uses the partial initialRemaining.
 */
package com.pelvaro.citrixvpn.totp;

import android.widget.TextView;

import java.util.concurrent.TimeUnit;

class TokenRefresher implements Runnable {
	final long initialRemaining;
	final TextView timeView;
	final TotpTokenAdapter.TokenViewHolder holder;
	final long periodMillis;
	final TotpInfo info;
	final String secret;
	final int digits;
	final TotpTokenAdapter adapter;
	private long remaining;

	TokenRefresher(TotpTokenAdapter adapter, long initialRemaining, TotpTokenAdapter.TokenViewHolder holder,
		TextView timeView, long periodMillis, TotpInfo info, String secret, int digits) {
		this.adapter = adapter;
		this.initialRemaining = initialRemaining;
		this.holder = holder;
		this.timeView = timeView;
		this.periodMillis = periodMillis;
		this.info = info;
		this.secret = secret;
		this.digits = digits;

		this.remaining = this.initialRemaining;
	}

	static void setRemaining(TokenRefresher refresher, long remaining) {
		refresher.remaining = remaining;
	}

	@Override
	public void run() {
		// The started timer is stored on the holder so releaseHolder can cancel it.
		holder.countDownTimer = new TokenCountdownTimer(
			this,
			remaining,
			TimeUnit.SECONDS.toMillis(1)
		).start();
	}
}
