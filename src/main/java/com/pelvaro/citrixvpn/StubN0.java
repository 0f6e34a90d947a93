/*
 * Empty abstract class; it declares no members, state or behavior.
 */
package com.pelvaro.citrixvpn;

public abstract class StubN0 {
}
