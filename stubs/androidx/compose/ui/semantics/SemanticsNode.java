// Stands in for androidx.compose.ui.semantics.SemanticsNode (Compose UI): a layout node (here a view) with its
// semantics, in a tree that its maker builds parent first.
package androidx.compose.ui.semantics;

import android.view.View;
import android.view.ViewGroup;

import androidx.compose.ui.geometry.Rect;
import androidx.compose.ui.node.LayoutNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SemanticsNode {
    private final LayoutNode layoutNode;
    private final SemanticsConfiguration config;
    private final SemanticsNode parent;
    private final List<SemanticsNode> children = new ArrayList<>();

    /** A node under parent (null for the root), after the parent's earlier children. */
    public SemanticsNode(LayoutNode layoutNode, SemanticsConfiguration config, SemanticsNode parent) {
        this.layoutNode = layoutNode;
        this.config = config;
        this.parent = parent;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    public LayoutNode getLayoutNode$ui() { return layoutNode; }

    public SemanticsConfiguration getConfig() { return config; }

    public SemanticsNode getParent() { return parent; }

    public List<SemanticsNode> getReplacedChildren$ui() { return Collections.unmodifiableList(children); }

    /** The node's view bounds in its root view's coordinates. */
    public Rect getBoundsInRoot() {
        android.graphics.Rect bounds = new android.graphics.Rect(0, 0, layoutNode.getWidth(), layoutNode.getHeight());
        View root = layoutNode.getRootView();
        if (root != layoutNode && root instanceof ViewGroup) {
            ((ViewGroup) root).offsetDescendantRectToMyCoords(layoutNode, bounds);
        }
        return new Rect(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }
}
