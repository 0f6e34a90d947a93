// Stands in for androidx.activity.compose.ActivityResultRegistryKt (AndroidX activity-compose): a launcher registered with the activity.
package androidx.activity.compose;

import androidx.activity.ComponentActivity;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt;

import kotlin.jvm.functions.Function1;

/**
 * Each call registers a new launcher through the activity, while AndroidX remembers one launcher
 * in the composition's result registry.
 */
public final class ActivityResultRegistryKt {
    private ActivityResultRegistryKt() { }

    public static <I, O> ManagedActivityResultLauncher<I, O> rememberLauncherForActivityResult(ActivityResultContract<I, O> contract,
            Function1<O, kotlin.Unit> onResult, Composer composer, int changed) {
        ComponentActivity activity = (ComponentActivity) composer.consume(AndroidCompositionLocals_androidKt.getLocalContext());
        return new ManagedActivityResultLauncher<>(activity.registerForActivityResult(contract, onResult::invoke));
    }
}
