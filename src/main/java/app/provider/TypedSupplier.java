package app.provider;

import model.SuppliedType;

/**
 * Single-method supplier of a SuppliedType.
 */
public interface TypedSupplier {
    SuppliedType get();
}
