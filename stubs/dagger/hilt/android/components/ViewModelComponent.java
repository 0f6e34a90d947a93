// Stand-in for the Hilt Android runtime's dagger.hilt.android.components.ViewModelComponent (hilt-android AAR).
package dagger.hilt.android.components;

/** Hilt's predefined ViewModelComponent scope. */
public interface ViewModelComponent {
}
