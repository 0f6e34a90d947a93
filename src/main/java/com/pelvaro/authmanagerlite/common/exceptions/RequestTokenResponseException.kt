/*
 * AMLException subclass whose only constructor takes a message and hands it to the base.
 */
package com.pelvaro.authmanagerlite.common.exceptions

class RequestTokenResponseException(description: String) : AMLException(description) {

    companion object
}
