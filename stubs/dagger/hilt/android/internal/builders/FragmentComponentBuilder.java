// Stand-in for the Hilt Android runtime's dagger.hilt.android.internal.builders.FragmentComponentBuilder (hilt-android AAR).
package dagger.hilt.android.internal.builders;

import androidx.fragment.app.Fragment;

import dagger.hilt.android.components.FragmentComponent;

/** Builds a fragment component for one fragment. */
public interface FragmentComponentBuilder {
    FragmentComponentBuilder fragment(Fragment fragment);

    FragmentComponent build();
}
