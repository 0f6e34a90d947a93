/*
 * An InputFilter that runs text entering a TextView through EmojiCompat. While EmojiCompat is
 * still loading, the filter leaves the text as it is and registers a callback. When loading
 * finishes, the callback reprocesses the view's whole text, provided the view still exists, is
 * attached, and still holds this exact filter, and then restores the selection. The callback holds
 * the view and the filter through weak references, so a pending registration does not keep them
 * alive.
 */
package emoji.widget;

import android.text.InputFilter;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.widget.TextView;

import androidx.emoji2.text.EmojiCompat;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

final class EmojiInputFilter implements InputFilter {

    private final TextView textView;


    /**
     * Created on first need and then reused, so repeated filter calls during loading register the
     * same callback object.
     */
    private EmojiCompat.InitCallback callback;

    EmojiInputFilter(final TextView textView) {
        this.textView = textView;
    }

    private EmojiCompat.InitCallback getCallback() {
        if (callback == null) {
            callback = new TextViewRefreshCallback(textView, this);
        }
        return callback;
    }


    /**
     * A negative offset means no position. With both offsets valid, a range is selected. With only
     * one valid, a cursor is placed there (for example start=3 and end=-1 puts the cursor at 3).
     * With neither valid, the selection is left alone.
     */
    static void setSelectionSafely(final Spannable spannable, final int start, final int end) {
        if (start >= 0 && end >= 0) {
            Selection.setSelection(spannable, start, end);
        } else if (start >= 0) {
            Selection.setSelection(spannable, start);
        } else if (end >= 0) {
            Selection.setSelection(spannable, end);
        }
    }

    @Override
    public CharSequence filter(CharSequence source, final int sourceStart,
                               final int sourceEnd, final Spanned spanned, final int dstStart, final int dstEnd) {

        // In a layout preview the input is returned untouched.
        if (textView.isInEditMode()) {
            return source;
        }

        // The case labels name the load states handled. Any other state returns the source
        // unchanged without registering a callback.
        final int currentState = EmojiCompat.get().getLoadState();

        switch (currentState) {
            case 0: // loading
            case 3: // loading not started yet
                // get notified when loading finishes so the text can be refreshed then
                EmojiCompat.get().registerInitCallback(getCallback());
                // fall through to leave the current CharSequence as-is while the work is happening
            default:
                return source;
            case 1: // loaded
                // the whole current text set again unchanged needs no processing
                if (dstEnd == 0
                        && dstStart == 0
                        && spanned.length() == 0
                        && source == textView.getText()) {
                    return source;
                }

                // create a result, then continue on
                break;
        }

        // replace the incoming CharSequence with the final result and return
        if (source != null) {
            // The input is sliced to the incoming range because the result replaces only that
            // range. For example, source "abc" with start 1 and end 3 becomes "bc", which is then
            // processed from 0 to 2.
            if (sourceStart != 0 || sourceEnd != source.length()) {
                source = source.subSequence(sourceStart, sourceEnd);
            }
            source = EmojiCompat.get().process(source, 0, source.length());
        }
        return source;
    }

    private static class TextViewRefreshCallback extends EmojiCompat.InitCallback {

        private final Reference viewRef;

        private final Reference filterRef;

        TextViewRefreshCallback(final TextView textView, final EmojiInputFilter filter) {
            this.viewRef = new WeakReference<>(textView);
            this.filterRef = new WeakReference<>(filter);
        }

        /**
         * Uses an identity comparison, so the refresh goes ahead only while this exact filter
         * instance is still installed on the view.
         */
        private boolean hasFilter(final TextView textView, final InputFilter inputFilter) {
            if (inputFilter == null || textView == null) {
                return false;
            }
            final InputFilter[] inputFilters = textView.getFilters();

            if (inputFilters == null) {
                return false;
            }

            for (int i = 0; i < inputFilters.length; i++) {
                if (inputFilters[i] == inputFilter) {
                    return true;
                }
            }

            return false;
        }

        @Override
        public void onInitialized() {
            super.onInitialized();
            final TextView textView = (TextView) viewRef.get();
            final InputFilter inputFilter = (InputFilter) filterRef.get();

            // Either weak reference may have been cleared. hasFilter returns false on null, which
            // covers that case.
            if (!hasFilter(textView, inputFilter)) {
                return;
            }

            // A detached view is skipped and no retry is scheduled.
            if (textView.isAttachedToWindow()) {
                final CharSequence charSequence = textView.getText();
                CharSequence newCharSequence = EmojiCompat.get().process(charSequence);

                // Getting the same instance back means processing changed nothing, so setText and
                // its side effects are avoided.
                if (charSequence == newCharSequence) {
                    return;
                }

                // The selection is read from the processed text before setText and applied again
                // afterwards, so the cursor position survives the replacement.
                final int selectionStart = Selection.getSelectionStart(newCharSequence);
                final int selectionEnd = Selection.getSelectionEnd(newCharSequence);

                // setText
                textView.setText(newCharSequence);
                // make sure it's text we can apply spans to before setting selection
                if (newCharSequence instanceof Spannable) {
                    setSelectionSafely((Spannable) newCharSequence, selectionStart, selectionEnd);
                }
            }
        }
    }
}
