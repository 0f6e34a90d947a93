package app.provider;

import model.SuppliedValue;

/**
 * Single-method supplier of a SuppliedValue.
 */
public interface ValueSupplier {
    SuppliedValue get();
}
