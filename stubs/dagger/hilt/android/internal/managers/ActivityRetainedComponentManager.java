// Stand-in for the Hilt Android runtime's dagger.hilt.android.internal.managers.ActivityRetainedComponentManager (hilt-android AAR).
package dagger.hilt.android.internal.managers;

import android.app.Activity;

import dagger.hilt.EntryPoints;
import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.internal.GeneratedComponentManager;

/**
 * Builds the activity-retained component from the application's component, once per activity
 * (this stand-in keeps it for the activity's life, not across configuration changes).
 */
public final class ActivityRetainedComponentManager implements GeneratedComponentManager<ActivityRetainedComponent> {

    public interface ActivityRetainedComponentBuilderEntryPoint {
        ActivityRetainedComponentBuilder retainedComponentBuilder();
    }

    public interface ActivityRetainedLifecycleEntryPoint {
        ActivityRetainedLifecycle getActivityRetainedLifecycle();
    }

    private final Activity activity;
    private volatile ActivityRetainedComponent component;
    private final Object componentLock = new Object();

    ActivityRetainedComponentManager(Activity activity) {
        this.activity = activity;
    }

    @Override
    public ActivityRetainedComponent generatedComponent() {
        if (component == null) {
            synchronized (componentLock) {
                if (component == null) {
                    component = EntryPoints.get(activity.getApplication(), ActivityRetainedComponentBuilderEntryPoint.class)
                            .retainedComponentBuilder().build();
                }
            }
        }
        return component;
    }
}
