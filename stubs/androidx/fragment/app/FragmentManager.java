// Stands in for androidx.fragment.app.FragmentManager (AndroidX fragment): the fragments an activity holds, moved with its lifecycle.
package androidx.fragment.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {
    private final FragmentActivity host;
    private final List<Fragment> added = new ArrayList<>();
    private int state = Fragment.INITIALIZING;

    FragmentManager(FragmentActivity host) { this.host = host; }

    public FragmentTransaction beginTransaction() { return new FragmentTransaction(this); }

    public List<Fragment> getFragments() { return new ArrayList<>(added); }

    /**
     * This and findFragmentById search forward, so the oldest match wins; the library searches
     * added fragments newest first, then its active ones.
     */
    public Fragment findFragmentByTag(String tag) {
        for (Fragment f : added) if (tag != null && tag.equals(f.tag)) return f;
        return null;
    }

    public Fragment findFragmentById(int id) {
        for (Fragment f : added) if (f.containerId == id) return f;
        return null;
    }

    boolean contains(Fragment fragment) { return added.contains(fragment); }

    void add(Fragment fragment, int containerId, String tag) {
        if (added.contains(fragment)) throw new IllegalStateException("Fragment already added: " + fragment);
        fragment.host = host;
        fragment.manager = this;
        fragment.containerId = containerId;
        fragment.tag = tag;
        added.add(fragment);
        fragment.moveToState(state);
    }

    void remove(Fragment fragment) {
        if (!added.contains(fragment)) return;
        fragment.moveToState(Fragment.INITIALIZING);
        added.remove(fragment);
        fragment.host = null;
        fragment.manager = null;
    }

    void dispatch(int newState) {
        state = newState;
        for (Fragment f : getFragments()) f.moveToState(newState);
    }
}
