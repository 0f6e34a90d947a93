/*
 * Holds the fixed signature hash values that CertHashUtils treats as trusted. It exposes them as a
 * set of Integer.
 */
package authmanager.provider;

import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

public final class TrustedSignatureHashes {
    private final int signatureHash1 = -165073;
    private final int signatureHash2 = 6409724;
    private final int signatureHash3 = 6432821;
    private final int signatureHash4 = 1769105;
    private final int signatureHash5 = 2344333;
    /**
     * This set is what matching uses; the five int fields above repeat the same values but are not
     * read.
     */
    private final Set<Integer> signatureHashes = SetsKt.setOf(new Integer[]{-165073, 6409724, 6432821, 1769105, 2344333});

    public final Set<Integer> getSignatureHashes() {
        // toSet builds a new read-only set, so callers never get the stored instance.
        return CollectionsKt.toSet(this.signatureHashes);
    }
}
