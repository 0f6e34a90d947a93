// Stands in for androidx.compose.ui.node.LayoutNode (Compose UI): a layout's node as an Android LinearLayout.
package androidx.compose.ui.node;

import android.content.Context;
import android.widget.LinearLayout;

public class LayoutNode extends LinearLayout implements ComposeUiNode {
    public LayoutNode(Context context) {
        super(context);
    }
}
