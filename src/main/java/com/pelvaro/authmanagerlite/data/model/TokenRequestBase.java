package com.pelvaro.authmanagerlite.data.model;

/**
 * A store's sign-in configuration, as the client dependency hands it out; subclasses supply all state.
 */
public abstract class TokenRequestBase {
    /** The redirect URI that ends the store's sign-in in the web view. */
    public abstract String getRedirectUri();
}
