// Stand-in for the Hilt Android runtime's dagger.hilt.android.ViewModelLifecycle (hilt-android AAR).
package dagger.hilt.android;

/** Lifecycle of a view-model component. */
public interface ViewModelLifecycle {
}
