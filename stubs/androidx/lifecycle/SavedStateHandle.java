// Stands in for androidx.lifecycle.SavedStateHandle (AndroidX lifecycle): the handle a view model component is built with.
package androidx.lifecycle;

public final class SavedStateHandle {
}
