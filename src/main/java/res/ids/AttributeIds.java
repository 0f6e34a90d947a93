/*
 * Three compile-time integer constants, inlined by javac wherever they are referenced.
 */
package res.ids;

public abstract class AttributeIds {
    public static final int attrFirst = 0x7f040032;
    public static final int attrSecond = 0x7f040243;
    public static final int attrThird = 0x7f040316;
}
