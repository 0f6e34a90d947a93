// Stands in for androidx.fragment.app.FragmentTransaction (AndroidX fragment): adds, replaces and removes fragments.
package androidx.fragment.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentTransaction {
    private final FragmentManager manager;
    private final List<Runnable> ops = new ArrayList<>();

    FragmentTransaction(FragmentManager manager) { this.manager = manager; }

    public FragmentTransaction add(Fragment fragment, String tag) { return add(0, fragment, tag); }

    public FragmentTransaction add(int containerViewId, Fragment fragment) { return add(containerViewId, fragment, null); }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        ops.add(() -> manager.add(fragment, containerViewId, tag));
        return this;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
        ops.add(() -> {
            for (Fragment f : manager.getFragments()) if (f.containerId == containerViewId) manager.remove(f);
            manager.add(fragment, containerViewId, tag);
        });
        return this;
    }

    public FragmentTransaction remove(Fragment fragment) {
        ops.add(() -> manager.remove(fragment));
        return this;
    }

    /**
     * Runs the operations at once and returns 0; the library's commit is scheduled for later and
     * returns -1 without a back stack.
     */
    public int commit() { commitNow(); return 0; }

    public int commitAllowingStateLoss() { return commit(); }

    public void commitNow() {
        for (Runnable op : ops) op.run();
        ops.clear();
    }
}
