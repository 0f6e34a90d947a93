// Stand-in for AndroidX lifecycle's androidx.lifecycle.ViewModel (AAR only).
package androidx.lifecycle;

/** Base of the app's view models. */
public abstract class ViewModel {
}
