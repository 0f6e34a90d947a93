/*
 * A TextWatcher that runs newly inserted text in an EditText through EmojiCompat as the user
 * types. Once EmojiCompat has loaded, onTextChanged processes only the changed range. While
 * loading is still in progress, it registers a callback that reprocesses the whole editable on
 * completion and keeps the selection. setEnabled turns processing on and off, unregisters any
 * registered callback, and when switching on processes the current text at once.
 */
package emoji.widget;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.emoji2.text.EmojiCompat;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

final class EmojiTextWatcher implements TextWatcher {
    private final EditText editText;
    /**
     * Passed unchanged to every process call, together with replaceStrategy. Nothing in this class
     * assigns either field again.
     */
    private int maxEmojiCount = Integer.MAX_VALUE;

    private int replaceStrategy = 0;

    private EmojiCompat.InitCallback callback;

    private final boolean skipEmojiCheck;

    private boolean enabled;


    /**
     * When true, shouldSkip ignores the EmojiCompat.isConfigured() check.
     */
    EmojiTextWatcher(final EditText editText, final boolean skipEmojiCheck) {
        this.editText = editText;
        this.skipEmojiCheck = skipEmojiCheck;
        this.enabled = true;
    }

    private EmojiCompat.InitCallback getCallback() {
        if (callback == null) {
            callback = new EditTextRefreshCallback(editText);
        }
        return callback;
    }


    /**
     * Static, so the weakly held callback can call it without a reference to the watcher. The
     * caller supplies the load state.
     */
    static void updateEditableSpans(final EditText editText, final int currentState) {
        // only refresh once loading has succeeded
        if (currentState != 1) {
            return;
        }

        // The editText is null when the callback's weak reference has been cleared.
        if (editText == null) {
            return;
        }
        if (!editText.isAttachedToWindow()) {
            return;
        }

        final Editable editable = editText.getEditableText();

        // The selection is saved before processing and reapplied afterwards.
        final int start = Selection.getSelectionStart(editable);
        final int end = Selection.getSelectionEnd(editable);
        EmojiCompat.get().process(editable);

        EmojiInputFilter.setSelectionSafely(editable, start, end);
    }


    @Override
    public void beforeTextChanged(final CharSequence s,
                                  final int start,
                                  final int count,
                                  final int after) {
        // do nothing
    }


    @Override
    public void onTextChanged(final CharSequence s, final int start,
                              final int before,
                              final int count) {
        if (editText.isInEditMode()) {
            return;
        }
        if (shouldSkip()) {
            return;
        }

        // For example, replacing three characters with one (before 3, count 1) counts as a delete
        // and is skipped.
        if (before > count) {
            // text is being deleted, we don't process deletes
            return;
        }

        if (!(s instanceof Spannable)) {
            // only spannable text can be processed
            return;
        }

        final int currentState = EmojiCompat.get().getLoadState();
        switch (currentState) {
            case 0: // loading
            case 3: // loading not started yet
                // get notified when loading finishes so the text can be refreshed then
                EmojiCompat.get().registerInitCallback(getCallback());
            default:
                return;
            case 1: // loaded
                final Spannable spannable = (Spannable) s;
                // Only the inserted range is scanned. Typing two characters at offset 5 processes
                // offsets 5 to 7.
                final int end = start + count;
                EmojiCompat.get().process(spannable, start, end, maxEmojiCount, replaceStrategy);
        }
    }

    /**
     * Disabled always skips. Otherwise the EmojiCompat.isConfigured() check applies unless the constructor flag
     * bypasses it.
     */
    private boolean shouldSkip() {
        return !enabled || (!skipEmojiCheck && !EmojiCompat.isConfigured());

    }


    @Override
    public void afterTextChanged(final Editable s) {

    }


    public void setEnabled(boolean enabled) {
        // Passing the current value does nothing.
        if (this.enabled != enabled) {
            if (this.callback != null) {
                // The callback stays in the field after being unregistered, so a later loading
                // state registers the same object again.
                EmojiCompat.get().unregisterInitCallback(this.callback);
            }
            this.enabled = enabled;
            if (enabled) {
                updateEditableSpans(
                        this.editText, EmojiCompat.get().getLoadState());
            }
        }
    }

    private static class EditTextRefreshCallback extends EmojiCompat.InitCallback {
        private final Reference editTextRef;


        EditTextRefreshCallback(final EditText editText) {
            this.editTextRef = new WeakReference<>(editText);
        }
        @Override
        public void onInitialized() {
            super.onInitialized();
            // Passes the loaded state (1), so updateEditableSpans goes ahead with the refresh.
            updateEditableSpans((EditText) editTextRef.get(), 1);
        }
    }
}
