// Stand-in for the Hilt Android runtime's dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories (hilt-android AAR).
package dagger.hilt.android.internal.lifecycle;

import java.util.Set;

import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;

/** Hilt's view-model factories for activities. */
public final class DefaultViewModelFactories {
    private DefaultViewModelFactories() {
    }

    public interface ActivityEntryPoint {
        InternalFactoryFactory getHiltInternalFactoryFactory();
    }

    /** The keys of the Hilt view models and the builder of their component. */
    public static final class InternalFactoryFactory {
        final Set<String> keySet;
        final ViewModelComponentBuilder viewModelComponentBuilder;

        InternalFactoryFactory(Set<String> keySet, ViewModelComponentBuilder viewModelComponentBuilder) {
            this.keySet = keySet;
            this.viewModelComponentBuilder = viewModelComponentBuilder;
        }
    }
}
