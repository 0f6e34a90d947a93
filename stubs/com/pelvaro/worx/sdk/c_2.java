// Stand-in for the maker's logging SDK (com.pelvaro.worx.sdk.c_2): records an app property in the log.
package com.pelvaro.worx.sdk;

public final class c_2 {
    private c_2() {}

    /** Writes "name: value" (e.g. the app or WebView version) as an info line. */
    public static void e(String name, String value) {
        CtxLog.Info("AppInfo", name + ": " + value);
    }
}
