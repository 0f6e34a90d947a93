/*
 * Final AMLException subclass that passes a message, and optionally a cause, straight to its base.
 */
package com.pelvaro.authmanagerlite.common.exceptions

class AuthChallengeException : AMLException
{
    constructor(description: String) : super(description) {}
    constructor(description: String, cause: Throwable) : super(description, cause) {}

    companion object
}
