package app.token;

import qb.k_2;

/**
 * Same shape as TokenValueProvider: one method returning a k_2.
 */
public interface ResultValueProvider {
    public abstract k_2 getValue();
}
