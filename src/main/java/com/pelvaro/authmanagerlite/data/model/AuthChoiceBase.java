package com.pelvaro.authmanagerlite.data.model;

/**
 * Empty base type; PrimaryTokenContext stores it as authChoiceResponse.
 */
public abstract class AuthChoiceBase {
}
