// Stands in for androidx.compose.ui.semantics.SemanticsConfigurationKt (Compose UI).
package androidx.compose.ui.semantics;

public final class SemanticsConfigurationKt {
    private SemanticsConfigurationKt() { }

    public static <T> T getOrNull(SemanticsConfiguration config, SemanticsPropertyKey<T> key) {
        return config.getOrElse(key, () -> null);
    }
}
