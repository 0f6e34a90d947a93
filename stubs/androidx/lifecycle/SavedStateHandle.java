// Stand-in for AndroidX lifecycle's androidx.lifecycle.SavedStateHandle (AAR only).
package androidx.lifecycle;

/** A view model's saved state. */
public final class SavedStateHandle {
}
