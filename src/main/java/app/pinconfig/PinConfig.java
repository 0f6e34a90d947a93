package app.pinconfig;

import java.util.Date;
import java.util.Set;

/**
 * The pins of one host; they are checked until the expiration date (none: always) and a mismatch
 * fails the connection only when enforced.
 */
public final class PinConfig {

    private final Set<PublicKeyPin> pins;
    private final Date expirationDate;
    private final boolean enforced;

    public PinConfig(Set<PublicKeyPin> pins, Date expirationDate, boolean enforced) {
        this.pins = pins;
        this.expirationDate = expirationDate;
        this.enforced = enforced;
    }

    public Set<PublicKeyPin> getPins() {
        return pins;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public boolean isEnforced() {
        return enforced;
    }
}
