package app.token;

import qb.k_2;

/**
 * Single-method interface that supplies a k_2 value on demand.
 */
public interface TokenValueProvider {
    public abstract k_2 getValue();
}
