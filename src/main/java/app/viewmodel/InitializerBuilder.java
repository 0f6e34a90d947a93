/*
 * Collects class-and-function pairs in insertion order and turns them into a ViewModelFactory.
 * Duplicates for one class are kept, and the factory then returns the later one's result.
 */
package app.viewmodel;

import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KClass;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class InitializerBuilder {

    private final List initializers = new ArrayList();

    public final void addInitializer(KClass clazz, Function1 initializer) {
        Intrinsics.checkNotNullParameter(clazz, "clazz");
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        List list = this.initializers;
        Class javaClass = JvmClassMappingKt.getJavaClass(clazz);
        list.add(new Initializer(javaClass, initializer));
    }

    public final ViewModelProvider.Factory build() {
        // Copies the list into a fresh array, so initializers added after build() do not reach
        // that factory.
        return new ViewModelFactory((Initializer[]) ((Collection) this.initializers).toArray(new Initializer[0]));
    }
}
