// Stands in for androidx.compose.ui.node.LayoutNode (Compose UI): a layout's node as an Android LinearLayout.
package androidx.compose.ui.node;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class LayoutNode extends LinearLayout implements ComposeUiNode {
    public LayoutNode(Context context) {
        super(context);
    }

    /** The order in which the parent lays this node out (its index there); Integer.MAX_VALUE when it has no parent. */
    public final int getPlaceOrder$ui() {
        return getParent() instanceof ViewGroup ? ((ViewGroup) getParent()).indexOfChild(this) : Integer.MAX_VALUE;
    }
}
