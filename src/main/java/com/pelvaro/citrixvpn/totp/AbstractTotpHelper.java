package com.pelvaro.citrixvpn.totp;

/**
 * Base class for TOTP helper classes.
 */
public abstract class AbstractTotpHelper {
}
