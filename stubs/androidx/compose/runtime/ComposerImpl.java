// Stands in for androidx.compose.runtime.ComposerImpl (Compose runtime): composes straight into Android views. Every pass
// rebuilds the views under its root (nothing is skipped or remembered); a node is a View, added to the node around it.
package androidx.compose.runtime;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayDeque;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class ComposerImpl implements Composer, Applier<View> {
    private static final ThreadLocal<ComposerImpl> CURRENT = new ThreadLocal<>();

    private final Context context;
    private final Runnable invalidate;
    private final ArrayDeque<View> nodes = new ArrayDeque<>();

    /** A composer for one pass over root; invalidate runs the pass again (a read state changed). */
    public ComposerImpl(Context context, ViewGroup root, Runnable invalidate) {
        this.context = context;
        this.invalidate = invalidate;
        nodes.push(root);
    }

    /** The composer of the pass running on this thread. */
    public static ComposerImpl current() {
        ComposerImpl composer = CURRENT.get();
        if (composer == null) {
            throw new IllegalStateException("Not in a composition");
        }
        return composer;
    }

    /** Runs content as this composer's pass. */
    public void compose(Runnable content) {
        ComposerImpl outer = CURRENT.get();
        CURRENT.set(this);
        try {
            content.run();
        } finally {
            CURRENT.set(outer);
        }
    }

    public Context getContext() { return context; }

    /** Runs the pass again (posted by state that the content read). */
    public void invalidate() { invalidate.run(); }

    @Override public View getCurrent() { return nodes.peek(); }
    @Override public Applier<?> getApplier() { return this; }
    @Override public boolean getInserting() { return true; }
    @Override public boolean getSkipping() { return false; }
    @Override public boolean getDefaultsInvalid() { return false; }
    @Override public void startReplaceableGroup(int key) { }
    @Override public void endReplaceableGroup() { }
    @Override public void startDefaults() { }
    @Override public void endDefaults() { }
    @Override public Composer startRestartGroup(int key) { return this; }
    @Override public ScopeUpdateScope endRestartGroup() { return null; }
    @Override public void skipToGroupEnd() { }
    @Override public void startReusableNode() { }

    @Override
    public <T> void createNode(Function0<? extends T> factory) {
        View node = (View) factory.invoke();
        ((ViewGroup) nodes.peek()).addView(node);
        nodes.push(node);
    }

    @Override public void useNode() { }
    @Override public void endNode() { nodes.pop(); }
    @Override public void disableReusing() { }
    @Override public void enableReusing() { }
    @Override public Object rememberedValue() { return Composer.Companion.getEmpty(); }
    @Override public void updateRememberedValue(Object value) { }
    @Override public boolean changed(Object value) { return true; }
    @Override public boolean changed(int value) { return true; }
    @Override public boolean changedInstance(Object value) { return true; }

    @Override
    public <T> T consume(CompositionLocal<T> key) {
        return key.valueFor(context);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <V, T> void apply(V value, Function2<T, V, Unit> block) {
        block.invoke((T) nodes.peek(), value);
    }
}
