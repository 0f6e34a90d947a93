package com.pelvaro.authmanagerlite.data.model;

/**
 * Empty base type; PrimaryTokenContext stores it as authenticateResponse.
 */
public abstract class AuthenticateBase {
}
