/*
 * Holds two integer resource identifiers as compile-time constants.
 */
package app.resourceids;

public abstract class StringResourceIds {
    public static final int firstStringResourceId = 2131492915;
    public static final int secondStringResourceId = 2131493038;
}
