// Stand-in for the Hilt Android runtime's dagger.hilt.android.internal.managers.ComponentSupplier (hilt-android AAR).
package dagger.hilt.android.internal.managers;

/** Supplies the application's generated component. */
public interface ComponentSupplier {
    Object get();
}
