/*
 * Binds TOTP tokens to list rows; each row shows the token name, the current code and the seconds
 * left in its period. Attaching a row decrypts the secret, shows a code and posts a TokenRefresher
 * to the row's main-thread handler, which keeps the code and countdown current. Detaching removes
 * that task, cancels the timer and clears click listeners. Row order comes from tokenIds, while
 * token data is looked up by id in the shared map, and clicks and messages go to the fragment
 * listener.
 */
package com.pelvaro.citrixvpn.totp;

import app.util.VpnUtils;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvaro.CitrixVPN.R;
import com.pelvaro.worx.sdk.CtxLog;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class TotpTokenAdapter extends RecyclerView.Adapter<TotpTokenAdapter.TokenViewHolder> {
	private static final String TAG = "d0";
	/**
	 * Sentinel string that generateCode returns on failure; bindToken detects it by comparing with
	 * this value.
	 */
	private static final String ERROR_TOKEN_INVALID = "Token data corrupted";
	private final Map tokens;
	/**
	 * Display order of token ids; the positions in notify calls refer to this list.
	 */
	private final List tokenIds;
	private final TotpInfoFragment.Listener listener;

	public TotpTokenAdapter(Map tokens, TotpInfoFragment.Listener listener) {
		// The ids are copied once here; later changes go through addToken, removeToken and
		// replaceToken.
		this.tokenIds = new ArrayList<>(tokens.keySet().size());

		addKeys(tokens);

		this.tokens = tokens;
		this.listener = listener;
	}

	// Used by the countdown timer to refresh the displayed code.
	static String computeToken(TotpTokenAdapter adapter, TotpInfo token, String secretValue, int totpLength, long timePeriod) {
		return adapter.generateCode(token, secretValue, totpLength, timePeriod);
	}

	private void addKeys(Map tokens) {
		tokenIds.addAll(tokens.keySet());
	}

	private String generateCode(TotpInfo token, String secretValue, int totpLength, long timePeriod) {
		// Only the two listed exception types are caught, and the sentinel is then returned in
		// place of a code.
		try {
			return VpnUtils.generateTotpAt(secretValue, totpLength, TimeUnit.MILLISECONDS.toSeconds(timePeriod), token.getAlgorithm());
		}
		catch (IllegalArgumentException | IllegalStateException e) {
			CtxLog.Error(TAG, "Invalid base32 encoded secret value supplied");

			return ERROR_TOKEN_INVALID;
		}
	}

	private void notifySelected(TokenViewHolder holder) {
		if (listener != null) {
			// The edit button reaches here and reports the row's id through onTokenDeleted.
			listener.onTokenDeleted(holder.tokenId);
		}
	}

	private void onEditClick(TokenViewHolder holder, View view) {
		notifySelected(holder);
	}

	private void onInfoClick(TotpInfo info, View view) {
		if (listener != null) {
			listener.onTokenEdited(info);
		}
	}

	private void copyToken(TokenViewHolder holder, ClipboardManager clipboard, View view) {
		// Copies the text currently shown, which may be the corrupted-data message rather than a
		// code.
		ClipData clip = ClipData.newPlainText("TOTP Token", holder.valueView.getText());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) // If the API level is 33 or above, we just need to set the isSensitive EXTRA
		{
			PersistableBundle b = new PersistableBundle();
			b.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);

			clip.getDescription().setExtras(b);
		}

		clipboard.setPrimaryClip(clip);

		/* Below API level 33 confirm the copy with a message. */
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			showMessage(R.string.totp_copied_to_clipboard);
		}
	}

	private void bindToken(TokenViewHolder holder, View itemView, TotpInfo info, byte[] decrypted) {
		// The decrypted bytes are read as US-ASCII to form the secret passed to the TOTP
		// generator.
		String value = new String(decrypted, StandardCharsets.US_ASCII);

		// An empty secret shows the corrupted message and starts no refresh cycle.
		if (value.isEmpty()) {
			CtxLog.Error(TAG, "Token secret is empty, can't be used and will have to re-registered");
			holder.valueView.setText(R.string.token_data_corrupted);

			showMessage(R.string.token_data_corrupted);

			return;
        }
			
		int digits = info.getDigits();

		final ClipboardManager clipboard = (ClipboardManager) itemView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);

		// With no clipboard service the code is shown, but tapping it does nothing.
		if (clipboard != null) {
			holder.valueView.setOnClickListener(view -> copyToken(holder, clipboard, view));
        }

		TextView lifeView = itemView.findViewById(R.id.time_remaining);
		Date date = new Date();

		long timePeriod = TimeUnit.SECONDS.toMillis(info.getPeriod());
		// Time left in the current period: with a 30 s period and a clock 12500 ms into it,
		// remaining is 30000 - 12500 = 17500 ms.
		long remaining = timePeriod - date.getTime() % timePeriod;

		// The task is assigned before the code is checked, so releaseHolder can remove it even
		// when no post follows.
		holder.refreshTask = new TokenRefresher(this, remaining, holder, lifeView, timePeriod, info, value, digits);

		// timePeriod is in milliseconds; generateCode turns it into the period in seconds that generateTotpAt takes.
		String code = generateCode(info, value, digits, timePeriod);

		if (ERROR_TOKEN_INVALID.equalsIgnoreCase(code)) {
			showMessage(R.string.totp_token_corrupted);
			holder.valueView.setText(R.string.token_data_corrupted);

			return;
		}

		holder.valueView.setText(code);
		// Posting with no delay runs the refresher on the main thread, which starts the countdown
		// from remaining.
		holder.handler.postDelayed(holder.refreshTask, 0);
	}

	private void showMessage(int messageId) {
		if (listener != null) {
			// Messages are passed as string resource ids through onTokenPositionChanged.
			listener.onTokenPositionChanged(messageId);
		}
	}

	public void addToken(String newTokenId) {
		// Appends at the end, so the inserted position is the new last index.
		tokenIds.add(tokenIds.size(), newTokenId);
		notifyItemInserted(tokenIds.size() - 1);
	}

	public void removeToken(String tokenId) {
		int i = tokenIds.indexOf(tokenId);

		// Unknown ids are ignored without notifying.
		if (i != -1) {
			tokenIds.remove(i);
			notifyItemRemoved(i);
		}
	}

	public void bindItem(TokenViewHolder holder, int position) {
		String tokenId = (String) tokenIds.get(position);

		holder.setTokenId(tokenId);
	}

	@Override
	public TokenViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view = inflater.inflate(R.layout.fragment_totp_display, parent, false);

		return new TokenViewHolder(view);
	}

	public void setupHolder(TokenViewHolder holder) {
		// Runs on attach, so each time a row comes on screen its secret is decrypted again and a
		// fresh refresh cycle starts.
		super.onViewAttachedToWindow(holder);

		View itemView = holder.itemView;
		TotpInfo info = (TotpInfo) tokens.get(holder.tokenId);

		// A missing token is logged with a stack trace, and then requireNonNull throws.
		if (info == null) {
			CtxLog.a(TAG, "Can't find token information for " + holder + ". Num tokens = " + tokens.size() + ". How did we end up here??? Did the token add not finish yet?", new Throwable());
		}

		Objects.requireNonNull(info);
		String label = info.getDeviceName();

		/* Show the device name followed by the token label, or the label alone when there is no device name. */
		if (TextUtils.isEmpty(label)) {
			label = info.getLabel();
		} else {
			try
			{
				// Only the device name is stored URL-encoded; the label is kept as scanned. A
				// malformed escape falls back to the raw name.
				label = URLDecoder.decode(label, TotpInfo.ENCODING_UTF8);
			}
			catch (Exception e)
			{
				CtxLog.k(TAG, "Failed to decode device display name, using as is", e);
			}
			// A decoded device name "Phone" with label "user" shows as "Phone (user)".
			label += " (" + info.getLabel() + ")";
		}
		holder.nameView.setText(label);

		byte[] decrypted = null;

		try {
			// Any exception from decryption is logged and handled like an empty result below.
			decrypted = VpnUtils.decrypt(itemView.getContext(), info.getSecret());
		} catch (Exception e) {
			CtxLog.a(TAG, "Failed to decrypt TOTP secret", e);
		}

		if (decrypted == null || decrypted.length == 0) {
			CtxLog.Error(TAG, "Token decryption returned null or empty data, token will have to re-registered");
			holder.valueView.setText(R.string.token_data_corrupted);

			showMessage(R.string.totp_token_corrupted);
		}  else {
			bindToken(holder, itemView, info, decrypted);
		}

		// The edit button and row clicks are wired even when the secret could not be used.
		holder.editButton.setVisibility(View.VISIBLE);
		holder.editButton.setOnClickListener(v -> onEditClick(holder, v));
		holder.itemView.setOnClickListener(v -> onInfoClick(info, v));
	}

	public void releaseHolder(TokenViewHolder holder) {
		Runnable refreshTask = holder.refreshTask;

		if (refreshTask != null) {
			// Removing the pending post and nulling the task also keeps a timer that finishes
			// later from reposting it, since onFinish checks for null.
			holder.handler.removeCallbacks(refreshTask);

			holder.refreshTask = null;
		}

		CountDownTimer countDownTimer = holder.countDownTimer;

		if (countDownTimer != null) {
			// Cancelling and dropping the timer keeps a detached row from being updated by ticks.
			countDownTimer.cancel();

			holder.countDownTimer = null;
		}

		if (holder.valueView != null) {
			holder.valueView.setOnClickListener(null);
			holder.valueView.setOnLongClickListener(null);
		}

		if (holder.editButton != null) {
			holder.editButton.setOnClickListener(null);
		}

		if (holder.itemView != null) {
			holder.itemView.setOnClickListener(null);
		}

		super.onViewDetachedFromWindow(holder);
	}

	public void logRecycle(TokenViewHolder holder) {
		CtxLog.g(TAG, "Recycling view holder with token id: " + holder.tokenId);

		super.onViewRecycled(holder);
	}

	public void replaceToken(String oldToken, String newToken) {
		int i = tokenIds.indexOf(oldToken);

		if (i == -1) {
			CtxLog.Warning(TAG, "replace token failed to find original one: " + oldToken);

			return;
		}

		// The new id takes the old one's position, and that row is rebound.
		tokenIds.set(i, newToken);

		notifyItemChanged(i);
	}

	@Override
	public int getItemCount() {
		// The count comes from the token map while bindItem reads tokenIds, so both must hold the
		// same number of ids.
		return tokens.size();
	}

	@Override
	public void onBindViewHolder(TokenViewHolder holder, int position) {
		// Binding only records the id; the row's content is filled in later, when it is attached
		// to the window.
		bindItem(holder, position);
	}

	@Override
	public void onViewAttachedToWindow(TokenViewHolder holder) {
		setupHolder(holder);
	}

	@Override
	public void onViewDetachedFromWindow(TokenViewHolder holder) {
		releaseHolder(holder);
	}

	@Override
	public void onViewRecycled(TokenViewHolder holder) {
		logRecycle(holder);
	}

	public static class TokenViewHolder extends RecyclerView.ViewHolder {
		final View itemView;
		final TextView valueView;
		final TextView nameView;
		final ImageView editButton;
		/**
		 * Bound to the main looper, so posted refresh tasks and the timers they start run on the
		 * UI thread.
		 */
		final Handler handler = new Handler(Looper.getMainLooper());

		String tokenId;
		Runnable refreshTask;
		CountDownTimer countDownTimer;

		public TokenViewHolder(View itemView) {
			super(itemView);

			this.itemView = itemView;

			// The account field is hidden for every row in this list.
			itemView.findViewById(R.id.totp_account).setVisibility(View.GONE);

			this.valueView = itemView.findViewById(R.id.totp_value);
			this.nameView = itemView.findViewById(R.id.totp_name);
			this.editButton = itemView.findViewById(R.id.icon_edit);
		}

		void setTokenId(String tokenId) {
			this.tokenId = tokenId;
		}

		@Override
		public String toString() {
			// Includes the shown name, which the missing-token log message prints.
			return super.toString() + " '" + nameView.getText() + "'";
		}
	}
}
