// Stand-in for androidx.browser's CustomTabsSession: a session created by a bound browser.
package androidx.browser.customtabs;

public final class CustomTabsSession {
    final CustomTabsCallback callback;

    CustomTabsSession(CustomTabsCallback callback) {
        this.callback = callback;
    }
}
