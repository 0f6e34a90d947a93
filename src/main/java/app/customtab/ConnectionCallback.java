/*
 * Receives Custom Tabs client connect and disconnect notifications.
 */
package app.customtab;

import androidx.browser.customtabs.CustomTabsClient;

public interface ConnectionCallback {
    void onConnected(CustomTabsClient client);

    void onDisconnected();
}
