// Stand-in for the Hilt Android runtime's dagger.hilt.android.internal.builders.ActivityComponentBuilder (hilt-android AAR).
package dagger.hilt.android.internal.builders;

import android.app.Activity;

import dagger.hilt.android.components.ActivityComponent;

/** Builds an activity component for one activity. */
public interface ActivityComponentBuilder {
    ActivityComponentBuilder activity(Activity activity);

    ActivityComponent build();
}
