// Stands in for androidx.compose.runtime.ComposablesKt (Compose runtime): the composer of the running pass, and the applier check.
@file:JvmName("ComposablesKt")

package androidx.compose.runtime

/** The composer of the composition running on this thread. */
val currentComposer: Composer
    get() = ComposerImpl.current()

fun invalidApplier(): Unit = error("Invalid applier")
