// Stands in for androidx.compose.ui.unit.TextUnit (Compose UI unit, a value class; '-' of its JVM names written '_'): the unit type in bits 32-39 of a long, the float value's bits in the low 32.
package androidx.compose.ui.unit;

public final class TextUnit {
    private TextUnit() { }

    public static boolean equals_impl0(long first, long second) { return first == second; }

    public static int hashCode_impl(long packedValue) { return Long.hashCode(packedValue); }

    public static String toString_impl(long packedValue) {
        long type = packedValue & 0xFF00000000L;
        float value = Float.intBitsToFloat((int) packedValue);
        if (type == 0L) {
            return "Unspecified";
        }
        if (type == TextUnitKt.UNIT_TYPE_SP) {
            return value + ".sp";
        }
        return type == TextUnitKt.UNIT_TYPE_EM ? value + ".em" : "Invalid";
    }
}
