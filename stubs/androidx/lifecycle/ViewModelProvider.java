// Stands in for AndroidX lifecycle's ViewModelProvider (AAR): its Factory.
package androidx.lifecycle;

import app.viewmodel.CreationExtras;

/**
 * Only Factory is given here; the library class also has get().
 */
public class ViewModelProvider {
    public interface Factory {
        default <T extends ViewModel> T create(Class<T> modelClass) {
            throw new UnsupportedOperationException("Factory.create(String) is unsupported.  This Factory requires `CreationExtras` to be passed into `create` method.");
        }

        default <T extends ViewModel> T create(Class<T> modelClass, CreationExtras extras) {
            return create(modelClass);
        }
    }
}
