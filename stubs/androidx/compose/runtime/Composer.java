// Stands in for androidx.compose.runtime.Composer (Compose runtime): the calls compiled composables make; see ComposerImpl.
package androidx.compose.runtime;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public interface Composer {
    Companion Companion = new Companion();

    final class Companion {
        private static final Object EMPTY = new Object();

        public Object getEmpty() { return EMPTY; }
    }

    Applier<?> getApplier();
    boolean getInserting();
    boolean getSkipping();
    boolean getDefaultsInvalid();
    void startReplaceableGroup(int key);
    void endReplaceableGroup();
    void startDefaults();
    void endDefaults();
    Composer startRestartGroup(int key);
    ScopeUpdateScope endRestartGroup();
    void skipToGroupEnd();
    void startReusableNode();
    <T> void createNode(Function0<? extends T> factory);
    void useNode();
    void endNode();
    void disableReusing();
    void enableReusing();
    Object rememberedValue();
    void updateRememberedValue(Object value);
    boolean changed(Object value);
    boolean changed(int value);
    boolean changedInstance(Object value);
    <T> T consume(CompositionLocal<T> key);
    <V, T> void apply(V value, Function2<T, V, kotlin.Unit> block);
}
