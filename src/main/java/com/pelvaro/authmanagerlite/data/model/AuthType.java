/*
 * Lists two authentication kinds as bare constants with no fields or behaviour.
 */
package com.pelvaro.authmanagerlite.data.model;

public enum AuthType {
    DSAUTH,
    OAUTH
}
