package cas;

import android.text.TextUtils;

import java.util.Map;

/**
 * The class holds product information which includes product name and version.
 */
public class ProductInfo {

    public String getProductName() {
        return productName;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public Map getExtras() {
        return extras;
    }

    private String productName;
    private String productVersion;
    private String productId;
    private Map extras;

    /**
     * Create ProductInfo for an instance of tracker.
     *
     * @param productName    - name of the product
     * @param productVersion - Build version meta data
     */
    public ProductInfo(String productName, String productVersion) {
        // Both values are assigned before the checks, but the constructor still throws, so no
        // instance escapes with an empty value. A null name or version also counts as empty.
        this.productName = productName;
        this.productVersion = productVersion;
        if (TextUtils.isEmpty(productName)) {
            throw new IllegalArgumentException("Empty productName");
        }
        if (TextUtils.isEmpty(productVersion)) {
            throw new IllegalArgumentException("Empty productVersion");
        }
    }

    public String getProductId() {
        return productId;

    }

}
