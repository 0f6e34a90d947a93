package com.pelvaro.authmanagerlite.data.model;

/**
 * Empty base type; PrimaryTokenContext accepts it as authChoiceResponse without storing it.
 */
public abstract class AuthChoiceBase {
}
