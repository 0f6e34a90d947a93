/*
 * AMLException subclass with only a protected no-argument constructor and an empty companion
 * object.
 */
package com.pelvaro.authmanagerlite.common.exceptions

/**
 * See Also [RequestTokenParamException]
 */
class OIDCDiscoveryEndpointParseException protected constructor() : AMLException(null!!) {

    companion object
}
