package features;

/**
 * The feature flags the app reads, for the customer domain of the connection being made. Each flag
 * keeps its default (feature on, no override) until a value is set for the domain.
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
        return false;
    }

    /** The start sets it with the system property features.webview (no flag service answers here). */
    public boolean isWebViewForced() {
        return Boolean.getBoolean("features.webview");
    }

    /** The start sets it with the system property features.aml (no flag service answers here). */
    public boolean isAmlEnabled() {
        return Boolean.getBoolean("features.aml");
    }

    public boolean isTransferLoginEnabled() {
        return false;
    }

    public boolean isGwConnectivityLostHandlingDisabled() {
        return false;
    }
}
