/*
 * Groups four integer resource identifiers as static final constants, which the compiler inlines
 * at each use.
 */
package app.resourceids;

public abstract class ColorResourceIds {
    public static final int firstResourceId = 2131230879;
    public static final int secondResourceId = 2131230883;
    public static final int thirdResourceId = 2131230884;
    public static final int fourthResourceId = 2131230885;
}
