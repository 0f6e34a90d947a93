package features;

/**
 * The one reader of the feature flags that the injected classes share.
 */
public final class FeatureFlagReader {
    public static final FeatureFlagReader INSTANCE = new FeatureFlagReader();

    private FeatureFlagReader() {
    }

    public FeatureFlags getFlags() {
        return FeatureFlags.Companion.getInstance();
    }
}
