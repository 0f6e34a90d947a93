/*
 * AMLException subclass with only a protected no-argument constructor and an empty companion
 * object.
 */
package com.pelvaro.authmanagerlite.common.exceptions

class ExplicitFormsAuthResponseException protected constructor() : AMLException(null!!) {

    companion object
}
