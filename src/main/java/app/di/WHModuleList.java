/*
 * Forwards the module list of AppModules, which WHModule loads into whichever Koin it starts.
 */
package app.di;

import java.util.List;

public final class WHModuleList {
    public static final WHModuleList INSTANCE = new WHModuleList();

    private WHModuleList() {
    }

    public final List getModules() {
        return AppModules.INSTANCE.getModules();
    }
}
