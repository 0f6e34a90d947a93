// Stand-in for androidx.webkit's WebViewFeature: the host's WebView (Robolectric's) offers none of the optional features.
package androidx.webkit;

public final class WebViewFeature {
    public static final String START_SAFE_BROWSING = "START_SAFE_BROWSING";
    public static final String SAFE_BROWSING_ENABLE = "SAFE_BROWSING_ENABLE";
    public static final String SAFE_BROWSING_RESPONSE_BACK_TO_SAFETY = "SAFE_BROWSING_RESPONSE_BACK_TO_SAFETY";
    public static final String ALGORITHMIC_DARKENING = "ALGORITHMIC_DARKENING";

    private WebViewFeature() {
    }

    public static boolean isFeatureSupported(String feature) {
        return false;
    }
}
