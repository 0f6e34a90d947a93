// Stand-in for the Hilt Android runtime's dagger.hilt.android.components.ActivityRetainedComponent (hilt-android AAR).
package dagger.hilt.android.components;

/** Hilt's predefined ActivityRetainedComponent scope. */
public interface ActivityRetainedComponent {
}
