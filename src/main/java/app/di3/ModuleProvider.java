/*
 * Singleton that hands KoinHolder.init the module list defined in AppModulesKt.
 */
package app.di3;

import java.util.List;

public final class ModuleProvider {
    public static final ModuleProvider instance = new ModuleProvider();

    private ModuleProvider() {
    }

    public final List getModules() {
        return AppModulesKt.getModules();
    }
}
