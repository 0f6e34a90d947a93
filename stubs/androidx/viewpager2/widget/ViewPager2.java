// Stands in for androidx.viewpager2.widget.ViewPager2 (AndroidX viewpager2): shows its adapter's current page; the others are detached.
package androidx.viewpager2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public final class ViewPager2 extends FrameLayout {
    private final List<OnPageChangeCallback> callbacks = new ArrayList<>();
    private RecyclerView.Adapter adapter;
    private RecyclerView.ViewHolder[] pages = new RecyclerView.ViewHolder[0];
    private int currentItem;

    public ViewPager2(Context context) { super(context); }
    public ViewPager2(Context context, AttributeSet attrs) { super(context, attrs); }

    public abstract static class OnPageChangeCallback {
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
        public void onPageSelected(int position) { }
        public void onPageScrollStateChanged(int state) { }
    }

    public void registerOnPageChangeCallback(OnPageChangeCallback callback) { callbacks.add(callback); }
    public void unregisterOnPageChangeCallback(OnPageChangeCallback callback) { callbacks.remove(callback); }

    public RecyclerView.Adapter getAdapter() { return adapter; }

    public void setAdapter(RecyclerView.Adapter adapter) {
        removeAllViews();
        this.adapter = adapter;
        // The page count is read only here; the adapter's notify calls do not reach this pager,
        // whereas the library's pager follows them.
        pages = new RecyclerView.ViewHolder[adapter == null ? 0 : adapter.getItemCount()];
        currentItem = Math.max(0, Math.min(currentItem, pages.length - 1));
        if (pages.length > 0) showPage(currentItem);
    }

    public int getCurrentItem() { return currentItem; }

    public void setCurrentItem(int item) { setCurrentItem(item, true); }

    @SuppressWarnings("unchecked")
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (pages.length == 0) return;
        item = Math.max(0, Math.min(item, pages.length - 1));
        if (item == currentItem) return;
        RecyclerView.ViewHolder previous = pages[currentItem];
        if (previous != null) {
            removeView(previous.itemView);
            adapter.onViewDetachedFromWindow(previous);
        }
        currentItem = item;
        showPage(item);
        for (OnPageChangeCallback callback : new ArrayList<>(callbacks)) callback.onPageSelected(item);
    }

    @SuppressWarnings("unchecked")
    private void showPage(int position) {
        RecyclerView.ViewHolder page = pages[position];
        boolean created = page == null;
        if (created) {
            page = adapter.onCreateViewHolder(this, adapter.getItemViewType(position));
            pages[position] = page;
        }
        addView(page.itemView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (created) adapter.onBindViewHolder(page, position);
        adapter.onViewAttachedToWindow(page);
    }
}
