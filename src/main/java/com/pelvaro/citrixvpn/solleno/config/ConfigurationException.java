package com.pelvaro.citrixvpn.solleno.config;

/**
 * A pinning configuration that cannot be used.
 */
public class ConfigurationException extends RuntimeException {

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
