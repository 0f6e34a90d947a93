// Stand-in for the Hilt Android runtime's dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory (hilt-android AAR).
package dagger.hilt.android.internal.lifecycle;

import java.util.Set;

import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;

/** Creates the activity's InternalFactoryFactory. */
public final class DefaultViewModelFactories_InternalFactoryFactory_Factory {
    private DefaultViewModelFactories_InternalFactoryFactory_Factory() {
    }

    /**
     * Unlike Dagger's generated factory, this stub has no Factory get or create, only newInstance.
     */
    public static DefaultViewModelFactories.InternalFactoryFactory newInstance(Set<String> keySet,
            ViewModelComponentBuilder viewModelComponentBuilder) {
        return new DefaultViewModelFactories.InternalFactoryFactory(keySet, viewModelComponentBuilder);
    }
}
