// Stand-in for the Hilt Android runtime's dagger.hilt.android.ActivityRetainedLifecycle (hilt-android AAR).
package dagger.hilt.android;

/** Lifecycle of an activity-retained component. */
public interface ActivityRetainedLifecycle {
}
