// Stands in for androidx.compose.runtime.SkippableUpdater (Compose runtime, a value class; '-' of its JVM names written '_').
package androidx.compose.runtime;

public final class SkippableUpdater {
    private final Composer composer;

    private SkippableUpdater(Composer composer) { this.composer = composer; }

    public static Composer constructor_impl(Composer composer) { return composer; }

    public static SkippableUpdater box_impl(Composer composer) { return new SkippableUpdater(composer); }

    public Composer unbox_impl() { return composer; }
}
