/*
 * Base exception type that the other exception classes in this package extend, carrying a message
 * and optionally a cause.
 */
package com.pelvaro.authmanagerlite.common.exceptions

/**
 * Base exception for authmanagerlite
 */
open class AMLException : Exception {
    constructor(description: String) : super(description) {}
    constructor(description: String, cause: Throwable) : super(description, cause) {}
}
