package com.pelvaro.authmanagerlite.data.model;

/**
 * Empty base type; PrimaryTokenContext accepts it as authenticateResponse without storing it.
 */
public abstract class AuthenticateBase {
}
