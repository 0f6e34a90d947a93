// Stand-in for the Hilt Android runtime's dagger.hilt.android.components.FragmentComponent (hilt-android AAR).
package dagger.hilt.android.components;

/** Hilt's predefined FragmentComponent scope. */
public interface FragmentComponent {
}
