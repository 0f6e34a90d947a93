package com.pelvaro.authmanagerlite.data.model;

/**
 * Empty abstract base with no members, so subclasses supply all state.
 */
public abstract class TokenRequestBase {
}
