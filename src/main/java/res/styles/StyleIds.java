/*
 * One compile-time integer constant, inlined by javac wherever it is referenced.
 */
package res.styles;

public abstract class StyleIds {
    public static final int styleId = 0x7f11003b;
}
