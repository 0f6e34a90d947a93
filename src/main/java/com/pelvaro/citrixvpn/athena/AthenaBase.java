/*
 * Empty abstract base class that declares no fields or methods.
 */
package com.pelvaro.citrixvpn.athena;

public abstract class AthenaBase {
}
