// Stands in for androidx.recyclerview.widget.LinearLayoutManager (AndroidX recyclerview): items one under another.
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) { }
}
