// Stands in for com.google.android.material.tabs.TabLayout (Material): a row of tabs; a tap selects one and tells the listeners.
package com.google.android.material.tabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A LinearLayout row without the real one's scrolling or indicator.
 */
public class TabLayout extends LinearLayout {
    private final List<Tab> tabs = new ArrayList<>();
    private final List<OnTabSelectedListener> listeners = new ArrayList<>();
    private Tab selected;

    public TabLayout(Context context) { super(context); }
    public TabLayout(Context context, AttributeSet attrs) { super(context, attrs); }

    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);
        void onTabUnselected(Tab tab);
        void onTabReselected(Tab tab);
    }

    public class Tab {
        final TextView view;

        Tab() {
            view = new TextView(getContext());
            view.setGravity(Gravity.CENTER);
            view.setPadding(24, 36, 24, 36);
            view.setOnClickListener(v -> select());
        }

        public Tab setText(CharSequence text) { view.setText(text); return this; }
        public CharSequence getText() { return view.getText(); }
        public int getPosition() { return tabs.indexOf(this); }
        public boolean isSelected() { return selected == this; }
        public void select() { selectTab(this); }
    }

    public Tab newTab() { return new Tab(); }

    public void addTab(Tab tab) {
        tabs.add(tab);
        addView(tab.view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        if (selected == null) selectTab(tab);
    }

    public void removeAllTabs() {
        tabs.clear();
        removeAllViews();
        selected = null;
    }

    public int getTabCount() { return tabs.size(); }
    public Tab getTabAt(int index) { return index < 0 || index >= tabs.size() ? null : tabs.get(index); }
    public int getSelectedTabPosition() { return selected == null ? -1 : selected.getPosition(); }

    public void addOnTabSelectedListener(OnTabSelectedListener listener) { listeners.add(listener); }
    public void removeOnTabSelectedListener(OnTabSelectedListener listener) { listeners.remove(listener); }

    public void selectTab(Tab tab) {
        Tab previous = selected;
        if (previous == tab) {
            for (OnTabSelectedListener l : new ArrayList<>(listeners)) l.onTabReselected(tab);
            return;
        }
        selected = tab;
        for (Tab t : tabs) t.view.setSelected(t == tab);
        // Each listener hears the unselect then the select before the next; the real one tells all
        // listeners of the unselect before any of the select, last-added first.
        for (OnTabSelectedListener l : new ArrayList<>(listeners)) {
            if (previous != null) l.onTabUnselected(previous);
            if (tab != null) l.onTabSelected(tab);
        }
    }
}
