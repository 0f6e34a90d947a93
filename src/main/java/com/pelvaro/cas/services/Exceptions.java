package com.pelvaro.cas.services;

/**
 * Failures of an event upload that the sender handles apart from I/O errors.
 */
final class Exceptions {
    private Exceptions() {
    }

    /**
     * The endpoint answered 401: the authorization's token is no longer accepted.
     */
    static final class UnauthorizedException extends Exception {
    }
}
