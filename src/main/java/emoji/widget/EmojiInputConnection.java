package emoji.widget;

import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.TextView;

/**
 * The input connection of an emoji-enabled EditText: the IME's own connection, wrapped.
 */
final class EmojiInputConnection extends InputConnectionWrapper {
    EmojiInputConnection(TextView textView, InputConnection inputConnection, EditorInfo outAttrs) {
        super(inputConnection, false);
    }
}
