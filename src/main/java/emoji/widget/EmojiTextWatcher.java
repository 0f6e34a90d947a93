package emoji.widget;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.emoji2.text.f_2;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Processes newly inserted text in place, but only when the state is 1.
 */
final class EmojiTextWatcher implements TextWatcher {
    private final EditText editText;
    private int maxEmojiCount = Integer.MAX_VALUE;

    private int replaceStrategy = 0;

    private f_2.f_3 callback;

    private final boolean skipEmojiCheck;

    private boolean enabled;


    /**
     * When true, shouldSkip ignores the f_2.i() check.
     */
    EmojiTextWatcher(final EditText editText, final boolean skipEmojiCheck) {
        this.editText = editText;
        this.skipEmojiCheck = skipEmojiCheck;
        this.enabled = true;
    }

    private f_2.f_3 getCallback() {
        if (callback == null) {
            callback = new EditTextRefreshCallback(editText);
        }
        return callback;
    }


    /**
     * The selection is saved before the editable is processed in place, then restored afterwards.
     */
    static void updateEditableSpans(final EditText editText, final int currentState) {
        // only refresh once loading has succeeded
        if (currentState != 1) {
            return;
        }

        if (editText == null) {
            return;
        }
        if (!editText.isAttachedToWindow()) {
            return;
        }

        final Editable editable = editText.getEditableText();

        final int start = Selection.getSelectionStart(editable);
        final int end = Selection.getSelectionEnd(editable);
        f_2.c().p(editable);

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

        if (before > count) {
            // text is being deleted, we don't process deletes
            return;
        }

        if (!(s instanceof Spannable)) {
            // only spannable text can be processed
            return;
        }

        final int currentState = f_2.c().e();
        switch (currentState) {
            case 0: // loading
            case 3: // loading not started yet
                // get notified when loading finishes so the text can be refreshed then
                f_2.c().t(getCallback());
            default:
                return;
            case 1: // loaded
                final Spannable spannable = (Spannable) s;
                // Only the inserted range is processed. For example, start 4 and count 3 cover
                // offsets 4 to 7.
                final int end = start + count;
                f_2.c().s(spannable, start, end, maxEmojiCount, replaceStrategy);
        }
    }

    /**
     * Disabled always skips. Otherwise the f_2.i() check applies unless the constructor flag
     * bypasses it.
     */
    private boolean shouldSkip() {
        return !enabled || (!skipEmojiCheck && !f_2.i());

    }


    @Override
    public void afterTextChanged(final Editable s) {

    }


    public void setEnabled(boolean enabled) {
        // Setting the current value again does nothing.
        if (this.enabled != enabled) {
            // Any registered callback is unregistered on each change, so an earlier one cannot
            // refresh the text afterwards.
            if (this.callback != null) {
                f_2.c().u(this.callback);
            }
            this.enabled = enabled;
            // Enabling refreshes the existing text at once instead of waiting for the next edit.
            if (enabled) {
                updateEditableSpans(
                        this.editText, f_2.c().e());
            }
        }
    }

    private static class EditTextRefreshCallback extends f_2.f_3 {
        private final Reference editTextRef;


        EditTextRefreshCallback(final EditText editText) {
            this.editTextRef = new WeakReference<>(editText);
        }
        @Override
        public void b() {
            super.b();
            // Passes state 1 directly. A collected EditText arrives as null and is ignored by
            // updateEditableSpans.
            updateEditableSpans((EditText) editTextRef.get(), 1);
        }
    }
}
