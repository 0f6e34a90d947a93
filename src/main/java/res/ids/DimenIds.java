/*
 * Two compile-time integer constants, inlined by javac wherever they are referenced.
 */
package res.ids;

public abstract class DimenIds {
    public static final int dimenFirst = 0x7f070060;
    public static final int dimenSecond = 0x7f070061;
}
