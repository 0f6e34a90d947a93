/*
 * Creates view models by finding the initializer registered for exactly the requested class and
 * calling its function with the given extras.
 */
package app.viewmodel;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ViewModelFactory implements ViewModelProvider.Factory {

    private final Initializer[] initializers;

    public ViewModelFactory(Initializer... initializers) {
        Intrinsics.checkNotNullParameter(initializers, "initializers");
        this.initializers = initializers;
    }

    @Override
    public ViewModel create(Class modelClass, CreationExtras extras) {
        ViewModel viewModel;
        Intrinsics.checkNotNullParameter(modelClass, "modelClass");
        Intrinsics.checkNotNullParameter(extras, "extras");
        Initializer[] factoryInitializers = initializers;
        viewModel = null;
        // The loop does not stop at a match. With two initializers for class A, both functions run
        // and the second result is returned. A match whose result is not a ViewModel resets the
        // result to null.
        for (Initializer initializer : factoryInitializers) {
            if (Intrinsics.areEqual(initializer.getClazz(), modelClass)) {
                Function1 initializerFunction = initializer.getInitializer();
                Object object = initializerFunction.invoke(extras);
                viewModel = object instanceof ViewModel ? (ViewModel) object : null;
            }
        }
        // Reached with null when no initializer matched, or when the last match returned something
        // that is not a ViewModel.
        if (viewModel == null) {
            throw new IllegalArgumentException("No initializer set for given class " + modelClass.getName());
        }
        return viewModel;
    }
}
