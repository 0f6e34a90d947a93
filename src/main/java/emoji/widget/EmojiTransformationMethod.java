/*
 * Chains a TextView's existing transformation with EmojiCompat processing. getTransformation lets
 * the wrapped method transform the text first, then adds emoji spans. Focus changes pass straight
 * through to the wrapped method.
 */
package emoji.widget;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import androidx.emoji2.text.EmojiCompat;

/**
 * Wraps a TextView's transformation method and adds emoji spans to what it returns once EmojiCompat has
 * loaded.
 */
class EmojiTransformationMethod implements TransformationMethod {
    private final TransformationMethod original;

    EmojiTransformationMethod(TransformationMethod original) {
        this.original = original;
    }

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        // In the layout editor the source is returned untouched, skipping both the wrapped method
        // and EmojiCompat.
        if (view.isInEditMode()) {
            return source;
        }
        if (original != null) {
            source = original.getTransformation(source, view);
        }
        // If EmojiCompat has not reached LOAD_STATE_SUCCEEDED (still loading or failed), the text
        // is shown without emoji spans. A null result from the wrapped method is returned as null.
        if (source != null && EmojiCompat.get().getLoadState() == EmojiCompat.LOAD_STATE_SUCCEEDED) {
            return EmojiCompat.get().process(source);
        }
        return source;
    }

    @Override
    public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
        if (original != null) {
            original.onFocusChanged(view, sourceText, focused, direction, previouslyFocusedRect);
        }
    }

    /**
     * May return null when no transformation was wrapped.
     */
    TransformationMethod getOriginal() {
        return original;
    }
}
