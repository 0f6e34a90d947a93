// Stands in for androidx.activity.compose.ManagedActivityResultLauncher (AndroidX activity-compose).
package androidx.activity.compose;

import androidx.activity.result.ActivityResultLauncher;

/**
 * Passes on launch alone, without AndroidX's getContract.
 */
public final class ManagedActivityResultLauncher<I, O> extends ActivityResultLauncher<I> {
    private final ActivityResultLauncher<I> launcher;

    ManagedActivityResultLauncher(ActivityResultLauncher<I> launcher) { this.launcher = launcher; }

    @Override
    public void launch(I input) { launcher.launch(input); }
}
