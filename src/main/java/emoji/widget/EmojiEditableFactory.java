package emoji.widget;

import android.text.Editable;

/**
 * The Editable.Factory an emoji-enabled EditText uses; one shared instance.
 */
final class EmojiEditableFactory extends Editable.Factory {
    private static final EmojiEditableFactory INSTANCE = new EmojiEditableFactory();

    private EmojiEditableFactory() {
    }

    public static Editable.Factory getInstance() {
        return INSTANCE;
    }
}
