package app.customtab;

/**
 * Told once a logout page has finished navigating, by NavigationEventListener (Custom Tab) or
 * WebViewNavigationClient (web view).
 */
public interface NavigationFinishedCallback {
    void onNavigationFinished();
}
