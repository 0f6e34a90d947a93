/*
 * Connects an EditText to emoji processing. Construction attaches an EmojiTextWatcher and the
 * emoji Editable factory to the view. The wrap methods let the host view substitute emoji-aware
 * key listeners and input connections. Every call goes through one EnabledHelperDelegate, and
 * setEnabled toggles its watcher. The host view is expected to pass its key listener and input
 * connection through these methods when it creates them.
 */
package emoji.widget;

import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.google.common.base.Preconditions;

public final class EmojiEditTextHelper {
    private int maxCount = Integer.MAX_VALUE;

    private int minCount = 0;

    private final HelperDelegate delegate;


    public EmojiEditTextHelper(final EditText editText,
                               final boolean enabled) {
        Preconditions.checkNotNull(editText, "editText cannot be null");
        // The enabled argument reaches EmojiTextWatcher as its skipEmojiCheck flag, not as its
        // enabled state. Passing true makes the watcher ignore the EmojiCompat.isConfigured()
        // check.
        delegate = new EnabledHelperDelegate(editText, enabled);
    }


    public KeyListener wrapKeyListener(final KeyListener keyListener) {
        return delegate.wrapKeyListener(keyListener);
    }

    public InputConnection onCreateInputConnection(final InputConnection inputConnection,
                                                   final EditorInfo editorInfo) {
        // A null connection returns null here, so the delegate never has to wrap null.
        if (inputConnection == null) {
            return null;
        }
        return delegate.onCreateInputConnection(inputConnection, editorInfo);
    }

    public void setEnabled(boolean enabled) {
        delegate.setEnabled(enabled);
    }


    abstract static class HelperDelegate {

        abstract void setEnabled(boolean enabled);


        abstract KeyListener wrapKeyListener(KeyListener keyListener);


        abstract InputConnection onCreateInputConnection(
                InputConnection inputConnection, EditorInfo editorInfo);
    }

    private static class EnabledHelperDelegate extends HelperDelegate {

        private final EditText editText;

        private final EmojiTextWatcher textWatcher;


        EnabledHelperDelegate(final EditText editText, boolean enabled) {

            this.editText = editText;
            textWatcher = new EmojiTextWatcher(editText, enabled);
            this.editText.addTextChangedListener(textWatcher);
            // Makes Editable text created for this view come from EmojiEditableFactory.
            this.editText.setEditableFactory(EmojiEditableFactory.getInstance());

        }

        @Override
        KeyListener wrapKeyListener(final KeyListener keyListener) {

            // An already-wrapped listener is returned as it is, so repeated calls don't nest
            // wrappers. Null and NumberKeyListener instances also pass through unwrapped.
            if (keyListener instanceof EmojiKeyListener) {
                return keyListener;
            }
            if (keyListener == null) {
                return null;
            }
            if (keyListener instanceof NumberKeyListener) {
                return keyListener;
            }
            return new EmojiKeyListener(keyListener);
        }


        @Override
        InputConnection onCreateInputConnection(final InputConnection inputConnection,
                                                final EditorInfo editorInfo) {

            // An existing EmojiInputConnection is returned unchanged rather than wrapped a second
            // time.
            if (inputConnection instanceof EmojiInputConnection) {
                return inputConnection;
            }

            return new EmojiInputConnection(editText, inputConnection, editorInfo);
        }

        @Override
        void setEnabled(final boolean enabled) {
            // Only the watcher is toggled. Key listeners and input connections that are already
            // wrapped stay in place.
            textWatcher.setEnabled(enabled);
        }
    }
}
