// Stand-in for the Hilt Android runtime's dagger.hilt.android.components.ActivityComponent (hilt-android AAR).
package dagger.hilt.android.components;

/** Hilt's predefined ActivityComponent scope. */
public interface ActivityComponent {
}
