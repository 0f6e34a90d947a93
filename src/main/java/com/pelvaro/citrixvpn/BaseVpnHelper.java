/*
 * Declares an empty abstract base class with no members.
 */
package com.pelvaro.citrixvpn;

public abstract class BaseVpnHelper {

}
