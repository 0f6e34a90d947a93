// Stand-in for the Hilt Android runtime's dagger.hilt.android.internal.managers.FragmentComponentManager (hilt-android AAR).
package dagger.hilt.android.internal.managers;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;

import androidx.fragment.app.Fragment;

import dagger.hilt.EntryPoints;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.Preconditions;

/** Builds a fragment's component, once, from its host activity's component. */
public class FragmentComponentManager implements GeneratedComponentManager<Object> {

    public interface FragmentComponentBuilderEntryPoint {
        FragmentComponentBuilder fragmentComponentBuilder();
    }

    private volatile Object component;
    private final Object componentLock = new Object();
    private final Fragment fragment;

    public FragmentComponentManager(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Object generatedComponent() {
        if (component == null) {
            synchronized (componentLock) {
                if (component == null) {
                    component = createComponent();
                }
            }
        }
        return component;
    }

    private Object createComponent() {
        Activity host = Preconditions.checkNotNull(fragment.getActivity(),
                "Hilt Fragments must be attached before creating the component.");
        Preconditions.checkState(host instanceof GeneratedComponentManager,
                "Hilt Fragments must be attached to an @AndroidEntryPoint Activity. Found: %s", host.getClass());
        return EntryPoints.get(host, FragmentComponentBuilderEntryPoint.class)
                .fragmentComponentBuilder().fragment(fragment).build();
    }

    /**
     * The fragment is ignored here, while Hilt's wrapper keeps it, checks both arguments for null,
     * and lets go of the fragment and its inflaters when the fragment is destroyed.
     */
    public static ContextWrapper createContextWrapper(Context base, Fragment fragment) {
        return new FragmentContextWrapper(base, null);
    }

    /**
     * Here too the fragment goes unused, unlike Hilt, which ties the wrapper to the fragment's
     * lifecycle.
     */
    public static ContextWrapper createContextWrapper(LayoutInflater baseInflater, Fragment fragment) {
        return new FragmentContextWrapper(baseInflater.getContext(), baseInflater);
    }

    public static final Context findActivity(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context;
    }

    /** The fragment's context: its views inflate through an inflater bound to this wrapper. */
    private static final class FragmentContextWrapper extends ContextWrapper {
        private final LayoutInflater baseInflater;
        private LayoutInflater inflater;

        FragmentContextWrapper(Context base, LayoutInflater baseInflater) {
            super(base);
            this.baseInflater = baseInflater;
        }

        @Override
        public Object getSystemService(String name) {
            if (!LAYOUT_INFLATER_SERVICE.equals(name)) {
                return getBaseContext().getSystemService(name);
            }
            if (inflater == null) {
                LayoutInflater from = baseInflater != null ? baseInflater : LayoutInflater.from(getBaseContext());
                inflater = from.cloneInContext(this);
            }
            return inflater;
        }
    }
}
