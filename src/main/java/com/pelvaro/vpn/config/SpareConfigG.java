/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.pelvaro.vpn.config;

public abstract class SpareConfigG {
}
