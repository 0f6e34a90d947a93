// Stand-in for the Hilt Android runtime's dagger.hilt.android.flags.FragmentGetContextFix (hilt-android AAR).
package dagger.hilt.android.flags;

import android.content.Context;

import java.util.Set;

import dagger.hilt.EntryPoints;
import dagger.hilt.internal.Preconditions;

/** Reads whether the app turned off Hilt's fix of Fragment.getContext() after detach. */
public final class FragmentGetContextFix {
    private FragmentGetContextFix() {
    }

    public interface FragmentGetContextFixEntryPoint {
        Set<Boolean> getDisableFragmentGetContextFix();
    }

    public static boolean isFragmentGetContextFixDisabled(Context context) {
        Set<Boolean> flagSet = EntryPoints.get(context.getApplicationContext(), FragmentGetContextFixEntryPoint.class)
                .getDisableFragmentGetContextFix();
        Preconditions.checkState(flagSet.size() <= 1, "Cannot bind the flag @DisableFragmentGetContextFix more than once.");
        return !flagSet.isEmpty() && flagSet.iterator().next();
    }
}
