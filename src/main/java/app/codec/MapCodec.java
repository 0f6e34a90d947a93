/*
 * Static helpers that convert between maps and JSON strings by delegating to CasUtility; the Safe
 * variants call its string-map conversions and the others its data-map ones.
 */
package app.codec;

import app.bundles.CasUtility;

import java.util.Map;

public abstract class MapCodec {
    public static String encodeMap(Map map) {
        return CasUtility.dataMapToJsonString(map);
    }

    public static String encodeMapSafe(Map map) {
        return CasUtility.stringMapToJsonString(map);
    }

    public static Map decodeMap(String str) {
        return CasUtility.jsonToDataMap(str);
    }

    public static Map decodeMapSafe(String str) {
        return CasUtility.jsonToStringMap(str);
    }
}
