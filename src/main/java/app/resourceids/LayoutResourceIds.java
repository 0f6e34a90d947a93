/*
 * Holds one integer resource identifier as a compile-time constant.
 */
package app.resourceids;

public abstract class LayoutResourceIds {
    public static final int resourceId = 2131034112;
}
