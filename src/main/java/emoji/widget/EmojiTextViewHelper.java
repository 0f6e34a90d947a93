/*
 * Adds or removes an EmojiInputFilter in a TextView's filter array, and wraps or unwraps its
 * transformation method, according to an enabled flag. The public class forwards every call to one
 * of two helpers chosen at construction. EnabledTextViewHelper does the work. NoOpTextViewHelper
 * wraps one and forwards only while EmojiCompat.isConfigured() is true; otherwise it returns its
 * inputs unchanged. Callers route their filter array through applyFilters and their transformation
 * through getTransformation. setTransformationEnabled pushes the new state straight into the
 * view's filters and transformation.
 */
package emoji.widget;

import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.SparseArray;
import android.widget.TextView;

import com.google.common.base.Preconditions;
import androidx.emoji2.text.EmojiCompat;

public final class EmojiTextViewHelper {
    private final HelperBase helper;


    public EmojiTextViewHelper(final TextView textView, final boolean enabled) {
        Preconditions.checkNotNull(textView, "textView cannot be null");
        if (!enabled) {
            // The disabled variant still holds a full helper and forwards to it whenever the
            // EmojiCompat.isConfigured() check passes.
            helper = new NoOpTextViewHelper(textView);
        } else {
            helper = new EnabledTextViewHelper(textView);
        }
    }


    public InputFilter[] applyFilters(final InputFilter[] filters) {
        return helper.applyFilters(filters);
    }


    public boolean isEnabled() {
        return helper.isEnabled();
    }


    public void setEnabled(boolean enabled) {
        helper.setEnabled(enabled);
    }


    public void setTransformationEnabled(boolean enabled) {
        helper.setTransformationEnabled(enabled);
    }


    public TransformationMethod getTransformation(final TransformationMethod transformationMethod) {
        return helper.getTransformation(transformationMethod);
    }


    abstract static class HelperBase {

        abstract InputFilter[] applyFilters(InputFilter[] filters);


        public abstract boolean isEnabled();


        abstract void setEnabled(boolean enabled);

        abstract void setTransformationEnabled(boolean enabled);


        abstract TransformationMethod getTransformation(TransformationMethod transformationMethod);
    }


    /**
     * shouldSkip re-checks EmojiCompat.isConfigured() on every call, so the same helper starts
     * forwarding once EmojiCompat has been configured.
     */
    private static class NoOpTextViewHelper extends HelperBase {

        private final EnabledTextViewHelper helper;


        NoOpTextViewHelper(final TextView textView) {
            helper = new EnabledTextViewHelper(textView);
        }


        private boolean shouldSkip() {
            return !EmojiCompat.isConfigured();
        }


        @Override
        InputFilter[] applyFilters(final InputFilter[] filters) {
            if (shouldSkip()) {
                return filters;
            }
            return helper.applyFilters(filters);
        }


        @Override
        public boolean isEnabled() {
            // This is the one call forwarded unconditionally, so the stored flag is reported even
            // while the other calls are skipped.
            return helper.isEnabled();
        }


        @Override
        void setEnabled(boolean enabled) {
            if (shouldSkip()) {
                // we can't actually do anything here
                return;
            }
            helper.setEnabled(enabled);
        }


        @Override
        void setTransformationEnabled(boolean enabled) {
            if (shouldSkip()) {
                // we can't do anything, but we change the flag to the passed value so that when
                // the config changes, the new method knows what the value is supposed to be.
                helper.setEnabledFlag(enabled);
            } else {
                helper.setTransformationEnabled(enabled);
            }
        }


        @Override
        TransformationMethod getTransformation(final TransformationMethod transformationMethod) {
            if (shouldSkip()) {
                return transformationMethod;
            }
            return helper.getTransformation(transformationMethod);
        }
    }

    private static class EnabledTextViewHelper extends HelperBase {
        private final TextView textView;

        private final EmojiInputFilter filter;

        /**
         * Starts true. It is changed by setTransformationEnabled and setEnabledFlag, never by
         * setEnabled.
         */
        private boolean enabled;


        EnabledTextViewHelper(final TextView textView) {
            this.textView = textView;
            this.enabled = true;
            filter = new EmojiInputFilter(textView);
        }


        /**
         * Returns the same array when this helper's filter instance is already present, so
         * repeated calls don't stack copies. Otherwise it returns a copy one element longer with
         * the filter appended last, e.g. [A, B] becomes [A, B, filter].
         */
        private InputFilter[] addFilter(InputFilter[] filtersOrig) {
            final int responseLength = filtersOrig.length;
            for (int i = 0; i < responseLength; i++) {
                if (filtersOrig[i] == filter) {
                    return filtersOrig;
                }
            }

            final InputFilter[] result = new InputFilter[filtersOrig.length + 1];
            System.arraycopy(filtersOrig, 0, result, 0, responseLength);
            result[responseLength] = filter;


            return result;
        }


        /**
         * Matches by type, so EmojiInputFilter instances belonging to other helpers are collected
         * too, each keyed by its index in the array.
         */
        private SparseArray findEmojiFilters(final InputFilter[] filtersOrig) {
            final SparseArray indices = new SparseArray<InputFilter>(1);
            for (int i = 0; i < filtersOrig.length; i++) {
                if (filtersOrig[i] instanceof EmojiInputFilter) {
                    indices.put(i, filtersOrig[i]);
                }
            }
            return indices;
        }


        /**
         * For example, [A, E1, B, E2] has two matches and becomes [A, B]. The index j advances
         * only for kept filters, so their order is preserved.
         */
        private InputFilter[] removeEmojiFilters(final InputFilter[] filtersOrig) {
            // are there any filters of this type?
            final SparseArray emojiFilters = findEmojiFilters(filtersOrig);
            final int numberOfFiltersToRemove = emojiFilters.size();
            if (numberOfFiltersToRemove == 0) {
                return filtersOrig;
            }

            final int origLength = filtersOrig.length;
            // otherwise make a new array which is the relevant size.
            final InputFilter[] newFilters = new InputFilter[filtersOrig.length - numberOfFiltersToRemove];

            for (int i = 0, j = 0; i < origLength; i++) {
                if (emojiFilters.indexOfKey(i) >= 0) {
                    continue;
                }
                newFilters[j++] = filtersOrig[i];
            }
            return newFilters;
        }


        /**
         * Returns the wrapped original, so disabling restores the transformation the view had
         * before wrapping. Any other method passes through unchanged.
         */
        private TransformationMethod unwrapTransformation(
                final TransformationMethod transformationMethod) {
            if (transformationMethod instanceof EmojiTransformationMethod) {
                return ((EmojiTransformationMethod) transformationMethod).getOriginal();
            }
            return transformationMethod;
        }


        /**
         * Rebuilds the array from the current flag and always calls setFilters, even when the
         * array comes back unchanged.
         */
        private void applyFilterChange() {
            final InputFilter[] oldFilters = textView.getFilters();
            InputFilter[] newFilters = applyFilters(oldFilters);
            textView.setFilters(newFilters);
        }


        /**
         * Password transformations stay unwrapped, and a method that is already wrapped is not
         * wrapped again.
         */
        private TransformationMethod wrapTransformation(
                final TransformationMethod transformationMethod) {
            if (transformationMethod instanceof EmojiTransformationMethod) {
                return transformationMethod;
            }
            if (transformationMethod instanceof PasswordTransformationMethod) {
                return transformationMethod;
            }
            return new EmojiTransformationMethod(transformationMethod);
        }


        @Override
        InputFilter[] applyFilters(final InputFilter[] filters) {
            // When disabled, every EmojiInputFilter in the array is removed, not just this
            // helper's own.
            if (!enabled) {
                return removeEmojiFilters(filters);
            }
            return addFilter(filters);
        }


        @Override
        public boolean isEnabled() {
            return enabled;
        }


        /**
         * Only true does anything: it reapplies the transformation according to the stored flag.
         * false returns immediately and the flag stays as it was.
         */
        @Override
        void setEnabled(boolean enabled) {
            if (enabled) {
                updateTransformation();
            }
        }


        @Override
        void setTransformationEnabled(boolean enabled) {
            // The flag is set first so that updateTransformation and applyFilterChange both read
            // the new value.
            this.enabled = enabled;

            updateTransformation();

            applyFilterChange();
        }


        @Override
        TransformationMethod getTransformation(final TransformationMethod transformationMethod) {
            if (enabled) {
                return wrapTransformation(transformationMethod);
            }
            return unwrapTransformation(transformationMethod);
        }


        /**
         * Changes the flag without touching the view. NoOpTextViewHelper calls it while
         * EmojiCompat is not configured, so later calls apply the remembered value.
         */
        void setEnabledFlag(boolean enabled) {
            this.enabled = enabled;
        }


        /**
         * Reads the view's current method and writes back the wrapped or unwrapped form, depending
         * on the flag.
         */
        void updateTransformation() {
            final TransformationMethod emTransformationMethod =
                    getTransformation(textView.getTransformationMethod());
            textView.setTransformationMethod(emTransformationMethod);
        }
    }
}
