// Stands in for androidx.compose.ui.platform.AndroidCompositionLocals_androidKt (Compose UI): the Context the composition runs in.
package androidx.compose.ui.platform;

import android.content.Context;

import androidx.compose.runtime.ProvidableCompositionLocal;

public final class AndroidCompositionLocals_androidKt {
    private static final ProvidableCompositionLocal<Context> LOCAL_CONTEXT = new ProvidableCompositionLocal<>(context -> context);

    private AndroidCompositionLocals_androidKt() { }

    public static ProvidableCompositionLocal<Context> getLocalContext() { return LOCAL_CONTEXT; }
}
