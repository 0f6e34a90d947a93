/*
 * Counts down one token period and shows the seconds left on each tick. On finish it shows a fresh
 * code and reposts the refresher, which starts a full-period countdown.
 */
package com.pelvaro.citrixvpn.totp;

import android.os.CountDownTimer;

import java.text.MessageFormat;

class TokenCountdownTimer extends CountDownTimer {
	final TokenRefresher refresher;

	TokenCountdownTimer(TokenRefresher refresher, long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);

		this.refresher = refresher;
	}

	public void onFinish() {
		TokenRefresher tokenRefresher = TokenCountdownTimer.this.refresher;
		// Resetting to the full period makes the reposted refresher run a whole period, not the
		// partial first one.
		TokenRefresher.setRemaining(tokenRefresher, tokenRefresher.periodMillis);

		tokenRefresher.holder.valueView.setText(
			TotpTokenAdapter.computeToken(
				tokenRefresher.adapter,
				tokenRefresher.info,
				tokenRefresher.secret,
				tokenRefresher.digits,
				tokenRefresher.periodMillis
			)
		);

		// releaseHolder nulls the task, so nothing is reposted for a released row.
		if (tokenRefresher.holder.refreshTask != null) {
			tokenRefresher.holder.handler.postDelayed(tokenRefresher.holder.refreshTask, 0);
		}
	}

	public void onTick(long millisUntilFinished) {
		// Whole seconds in two digits: 7999 ms gives 7, shown as "07".
		TokenCountdownTimer.this.refresher.timeView.setText(MessageFormat.format("{0,number,00}", millisUntilFinished / 1000));
	}
}
