// Stands in for androidx.compose.ui.platform.ViewConfiguration (Compose UI): the platform's touch settings.
package androidx.compose.ui.platform;

public interface ViewConfiguration {
    long getLongPressTimeoutMillis();
}
