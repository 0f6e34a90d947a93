// Stand-in for the Hilt Android runtime's dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder (hilt-android AAR).
package dagger.hilt.android.internal.builders;

import dagger.hilt.android.components.ActivityRetainedComponent;

/** Builds an activity-retained component. */
public interface ActivityRetainedComponentBuilder {
    ActivityRetainedComponent build();
}
