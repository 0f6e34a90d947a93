// Stand-in for the feature-flag service: each flag is a system property that the start (or a test) sets.
package features;

/**
 * The feature flags the app reads. The app names the customer domain of the connection being made; no flag service
 * answers here, so each flag reads a system property whatever the domain, false when it is not set:
 * {@code features.aml}, {@code features.webview}, {@code features.transferLogin}, {@code features.authV3Disabled},
 * {@code features.gwConnectivityLostHandlingDisabled}.
 */
public final class FeatureFlags {
    public static final FeatureFlagsCompanion Companion = new FeatureFlagsCompanion();

    private static final FeatureFlags instance = new FeatureFlags();

    private volatile String customerDomain;

    public static final class FeatureFlagsCompanion {
        private FeatureFlagsCompanion() {
        }

        public FeatureFlags getInstance() {
            return instance;
        }
    }

    public String getCustomerDomain() {
        return customerDomain;
    }

    public void setCustomerDomain(String customerDomain) {
        this.customerDomain = customerDomain;
    }

    public boolean isAuthV3Disabled() {
        return Boolean.getBoolean("features.authV3Disabled");
    }

    public boolean isWebViewForced() {
        return Boolean.getBoolean("features.webview");
    }

    public boolean isAmlEnabled() {
        return Boolean.getBoolean("features.aml");
    }

    public boolean isTransferLoginEnabled() {
        return Boolean.getBoolean("features.transferLogin");
    }

    public boolean isGwConnectivityLostHandlingDisabled() {
        return Boolean.getBoolean("features.gwConnectivityLostHandlingDisabled");
    }
}
