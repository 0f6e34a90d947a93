/*
 * Converts between string-keyed maps, Android Bundles and org.json JSON text in both directions,
 * for maps of Data wrappers and maps of plain strings. The string-producing methods call the
 * matching JSONObject builders and then toString, so they follow the same null rules. A null input
 * always gives null. An empty map gives null only on the JSON paths. Empty JSON text gives null,
 * while "{}" gives an empty map. JSON parse failures are logged at debug level and turned into
 * null.
 */
package app.bundles;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.pelvaro.cas.Data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CasUtility {
    /**
     * Copies each entry into a new Bundle as a Parcelable under the same key; an empty map gives
     * an empty Bundle.
     */
    public static Bundle toParcelableBundle(Map<String, Parcelable> datas) {
        Bundle b = new Bundle();
        if (datas == null) return null;
        for (Map.Entry<String, Parcelable> entry : datas.entrySet()) {
            b.putParcelable(entry.getKey(), entry.getValue());
        }

        return b;
    }

    public static Bundle toStringBundle(Map<String, String> datas) {
        Bundle b = new Bundle();
        if (datas == null) return null;
        for (Map.Entry<String, String> entry : datas.entrySet()) {
            b.putString(entry.getKey(), entry.getValue());
        }

        return b;
    }

    /**
     * Reads every key back with getParcelable and assigns the result to Data, so each stored value
     * is expected to be a Data instance; a Bundle from toParcelableBundle of Data values comes
     * back as an equal map.
     */
    public static Map<String, Data> bundleToDataMap(Bundle b) {
        if (b == null) return null;
        Map<String, Data> map = new HashMap<>();
        for (String key : b.keySet()) {
            Data data = b.getParcelable(key);
            map.put(key, data);
        }
        return map;
    }

    /**
     * Parses the text as a JSON object and passes each top-level value, as JSONObject.get returns
     * it, to the Data constructor, so nested values arrive as JSONObject or JSONArray. For example
     * {"a":1,"b":"x"} gives a -> Data(1) and b -> Data("x"). Malformed text is logged and gives
     * null, and the map comes back raw-typed.
     */
    public static Map jsonToDataMap(String jsonStr) {
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                JSONObject jObject = new JSONObject(jsonStr);
                Iterator<?> keys = jObject.keys();
                Map<String, Data> datas = new HashMap<String, Data>();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    Object value = jObject.get(key);
                    Data data = new Data(value);
                    datas.put(key, data);
                }
                return datas;
            } catch (JSONException e) {
                Log.d("CAS-Utility", "JSONException occurred in stringToMap, " + e);
            }
        }
        return null;
    }


    /**
     * Builds a JSONObject from each Data's getValue(); an empty map gives null rather than an
     * empty object, which in turn makes dataMapToJsonString return null.
     */
    public static JSONObject dataMapToJson(Map<String, Data> map) {
        if (map != null && !map.isEmpty()) {
            try {
                JSONObject returnMap = new JSONObject();
                for (String key : map.keySet()) {
                    Data d = map.get(key);
                    returnMap.put(key, d.getValue());
                }
                return returnMap;
            } catch (JSONException e) {
                Log.d("CAS-Utility", "JSONException occurred in mapToString, " + e);
            }
        }
        return null;
    }

    /**
     * Same as dataMapToJson for plain strings; with Android's org.json, putting a null value
     * removes the key, so entries with null values are left out of the result.
     */
    public static JSONObject stringMapToJson(Map<String, String> map) {
        if (map != null && !map.isEmpty()) {
            try {
                JSONObject returnMap = new JSONObject();
                for (String key : map.keySet()) {
                    String d = map.get(key);
                    returnMap.put(key, d);
                }
                return returnMap;
            } catch (JSONException e) {
                Log.d("CAS-Utility", "JSONException occurred in mapToString, " + e);
            }
        }
        return null;
    }

    public static String dataMapToJsonString(Map<String, Data> map) {
        JSONObject jsonObject = dataMapToJson(map);
        if (jsonObject != null) {
            return jsonObject.toString();
        }

        return null;
    }

    public static String stringMapToJsonString(Map<String, String> map) {
        JSONObject jsonObject = stringMapToJson(map);
        if (jsonObject != null) {
            return jsonObject.toString();
        }

        return null;
    }

    /**
     * Fetches each value with the untyped Bundle.get and casts it to String, so every value must
     * be a String or null; a Bundle written by toStringBundle comes back as an equal map.
     */
    public static Map<String, String> bundleToStringMap(Bundle b) {
        if (b == null) return null;
        Map<String, String> map = new HashMap<>();
        for (String key : b.keySet()) {
            String value = (String) b.get(key);
            map.put(key, value);
        }
        return map;
    }

    /**
     * Unlike jsonToDataMap, this accepts only string values: {"a":"x"} gives a -> "x", but {"a":1}
     * logs an error and throws IllegalArgumentException naming the key and the whole JSON text.
     * That exception is not caught here, so it reaches the caller, while malformed JSON is only
     * logged and yields null.
     */
    public static Map<String, String> jsonToStringMap(String jsonStr) {
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                JSONObject jObject = new JSONObject(jsonStr);
                Iterator<?> keys = jObject.keys();
                Map<String, String> datas = new HashMap<>();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    Object value = jObject.get(key);
                    if (value instanceof String) {
                        String valueString = (String) value;
                        datas.put(key, valueString);
                    } else {
                        Log.e("CAS-Utility", "value is not string for key : " + key + ", Json : " + jsonStr);
                        throw new IllegalArgumentException("value is not string for key : " + key + ", Json : " + jsonStr);
                    }
                }
                return datas;
            } catch (JSONException e) {
                Log.d("CAS-Utility", "JSONException occurred in stringToMap, " + e);
            }
        }
        return null;
    }
}
