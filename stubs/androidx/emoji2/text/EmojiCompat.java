// Stands in for androidx.emoji2.text.EmojiCompat (AndroidX emoji2, AAR). No emoji font or metadata ships here,
// so nothing configures it: get() fails as the library does before init, and nothing ever loads.
package androidx.emoji2.text;

import java.util.LinkedHashSet;
import java.util.Set;

public class EmojiCompat {
    public static final int LOAD_STATE_LOADING = 0;
    public static final int LOAD_STATE_SUCCEEDED = 1;
    public static final int LOAD_STATE_FAILED = 2;
    public static final int LOAD_STATE_DEFAULT = 3;

    private static volatile EmojiCompat instance;

    private final Set<InitCallback> initCallbacks = new LinkedHashSet<>();

    public abstract static class InitCallback {
        public void onInitialized() {
        }

        public void onFailed(Throwable throwable) {
        }
    }

    public static EmojiCompat get() {
        EmojiCompat current = instance;
        if (current == null) {
            throw new IllegalStateException("EmojiCompat is not initialized.");
        }
        return current;
    }

    public static boolean isConfigured() {
        return instance != null;
    }

    public int getLoadState() {
        return LOAD_STATE_DEFAULT;
    }

    public void registerInitCallback(InitCallback initCallback) {
        synchronized (initCallbacks) {
            initCallbacks.add(initCallback);
        }
    }

    public void unregisterInitCallback(InitCallback initCallback) {
        synchronized (initCallbacks) {
            initCallbacks.remove(initCallback);
        }
    }

    /** Without loaded metadata there are no emoji spans to add: the text comes back as it is. */
    public CharSequence process(CharSequence charSequence) {
        return charSequence;
    }

    public CharSequence process(CharSequence charSequence, int start, int end) {
        return charSequence;
    }

    public CharSequence process(CharSequence charSequence, int start, int end, int maxEmojiCount, int replaceStrategy) {
        return charSequence;
    }
}
