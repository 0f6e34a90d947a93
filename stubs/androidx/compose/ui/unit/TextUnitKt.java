// Stands in for androidx.compose.ui.unit.TextUnitKt (Compose UI unit): sizes packed as TextUnit packs them.
package androidx.compose.ui.unit;

public final class TextUnitKt {
    static final long UNIT_TYPE_SP = 0x100000000L;
    static final long UNIT_TYPE_EM = 0x200000000L;

    private TextUnitKt() { }

    public static long getSp(int value) { return pack(UNIT_TYPE_SP, value); }

    private static long pack(long unitType, float value) {
        return unitType | (Float.floatToIntBits(value) & 0xFFFFFFFFL);
    }
}
