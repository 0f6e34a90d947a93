// Stand-in for the Hilt Android runtime's dagger.hilt.android.internal.lifecycle.HiltViewModelFactory (hilt-android AAR).
package dagger.hilt.android.internal.lifecycle;

import java.util.Map;

import javax.inject.Provider;

import androidx.lifecycle.ViewModel;

/** Hilt's view-model factory; its entry point reads the view-model component's map. */
public final class HiltViewModelFactory {
    private HiltViewModelFactory() {
    }

    public interface ViewModelFactoriesEntryPoint {
        Map<String, Provider<ViewModel>> getHiltViewModelMap();
    }
}
