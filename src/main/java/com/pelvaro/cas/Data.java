/*
 * Holds one value that is null, an Integer, Long, String, Float, Double or JSONObject, together
 * with a DataType tag chosen from the value's runtime class by the constructors. equals checks the
 * tag first and then compares values through valuesEqual. For JSON values, valuesEqual, jsonEquals
 * and jsonValuesEqual call one another to compare the whole tree by content. writeToParcel writes
 * the tag code and then the value in a form chosen by the tag, and the Parcel constructor reads
 * them back in the same order. A JSON value crosses the parcel as its string form and is parsed
 * again on the way in.
 */
package com.pelvaro.cas;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Data implements Parcelable
{
    /**
     * The int codes are what goes into a parcel, and fromCode maps them back, so a changed code
     * must be changed in both places.
     */
    public enum DataType {
        TYPE_NULL(0),		//represents value having type null
        TYPE_INTEGER(1),	//represents value having type integer
        TYPE_LONG(2),		//represents value having type long
        TYPE_STRING(3),		//represents value having type string
        TYPE_FLOAT(4),		//represents value having type float
        TYPE_DOUBLE(5),		//represents value having type double
        TYPE_JSON(6);		//represents value having type jsonobject

        private int code;
        DataType(int code) {
            this.code = code;
        }

        /**
         * Inverse of getCode for the codes 0 to 6; any other int, e.g. 7, throws
         * IllegalArgumentException, so a parcel whose tag is unknown fails inside the Parcel
         * constructor.
         */
        static DataType fromCode(int val)
        {
            switch (val)
            {
                case 0:
                    return TYPE_NULL;
                case 1:
                    return TYPE_INTEGER;
                case 2:
                    return TYPE_LONG;
                case 3:
                    return TYPE_STRING;
                case 4:
                    return TYPE_FLOAT;
                case 5:
                    return TYPE_DOUBLE;
                case 6:
                    return TYPE_JSON;
                default:
                    throw new IllegalArgumentException("Type not defined, val : " + val);
            }
        }
        public int getCode()
        {
            return this.code;
        }
    }

    /**
     * The constructors always set this together with type, so writeToParcel can cast it to the
     * class its tag names.
     */
    private Object value;
    /**
     * The default matters: the String and JSONObject constructors leave the tag untouched when
     * given null, so such a Data ends up TYPE_NULL.
     */
    private DataType type = DataType.TYPE_NULL;

    /**
     * Parcelable entry point; it hands each parcel to the package-private Parcel constructor.
     */
    public static final Creator<Data> CREATOR = new Creator<Data>() {
        @Override
        public Data createFromParcel(Parcel in) {
            return new Data(in);
        }

        @Override
        public Data[] newArray(int size) {
            return new Data[size];
        }
    };

    /**
     * Two nulls are equal and one null is not. Otherwise both values must have the same boxed
     * class, so Integer 1 against Long 1L gives false, and any class not listed (such as Boolean)
     * falls through to false. JSONObjects are compared by content through jsonEquals.
     */
    static boolean valuesEqual(Object obj1, Object obj2)
    {
        if (obj1 == null && obj2 == null)
        {
            return true;
        }

        if (obj1 == null)
        {
            return false;
        }

        if (obj2 == null)
        {
            return false;
        }

        if (obj1 instanceof String && obj2 instanceof String)
        {
            return obj1.equals(obj2);
        }
        else if (obj1 instanceof Integer && obj2 instanceof Integer)
        {
            return obj1.equals(obj2);
        }
        else if (obj1 instanceof Long && obj2 instanceof Long)
        {
            return obj1.equals(obj2);
        }
        else if (obj1 instanceof Float && obj2 instanceof Float)
        {
            return obj1.equals(obj2);
        }
        else if (obj1 instanceof Double && obj2 instanceof Double)
        {
            return obj1.equals(obj2);
        }
        else if (obj1 instanceof JSONObject && obj2 instanceof JSONObject)
        {
            return jsonEquals((JSONObject)obj1, (JSONObject)obj2);
        }

        return false;
    }

    /**
     * Compares the key counts first, then looks up each key of the first object in both. A key
     * that is missing from the second object makes get throw JSONException, which counts as
     * unequal: {"a":1} against {"b":1} has equal length 1, but get("a") on the second throws, so
     * the result is false.
     */
    static boolean jsonEquals(JSONObject jsonObject1, JSONObject jsonObject2)
    {
        if (jsonObject1 == null && jsonObject2 == null)
        {
            return true;
        }

        if (jsonObject1 == null)
        {
            return false;
        }

        if (jsonObject2 == null)
        {
            return false;
        }

        if (jsonObject2.length() != jsonObject1.length())
        {
            return false;
        }

        boolean areEqual = true;
        Iterator<String> keys = jsonObject1.keys();

        while (keys.hasNext())
        {
            String key = keys.next();
            Object val1 = null;
            try
            {
                val1 = jsonObject1.get(key);
                Object val2 = jsonObject2.get(key);

                if (!jsonValuesEqual(val1, val2))
                {
                    areEqual = false;
                    break;
                }
            }
            catch (JSONException e)
            {
                areEqual = false;
                break;
            }
        }

        return areEqual;
    }

    /**
     * Handles the value kinds that appear only inside JSON before delegating. Booleans are
     * compared by value, and the JSONObject.NULL sentinel is compared by identity, so it is equal
     * only to itself. Arrays are compared element by element in order. Everything else, including
     * nested objects, goes to valuesEqual, which calls jsonEquals again and so recurses.
     */
    private static boolean jsonValuesEqual(Object val1, Object val2)
    {
        if (val1 instanceof Boolean && val2 instanceof Boolean)
        {
            return val1.equals(val2);
        }
        if (val1 == JSONObject.NULL || val2 == JSONObject.NULL)
        {
            return val1 == val2;
        }
        if (val1 instanceof JSONArray && val2 instanceof JSONArray)
        {
            JSONArray array1 = (JSONArray)val1;
            JSONArray array2 = (JSONArray)val2;
            if (array1.length() != array2.length())
            {
                return false;
            }
            for (int i = 0; i < array1.length(); i++)
            {
                // Both indices lie within the equal lengths checked above, so opt returns the
                // element here.
                if (!jsonValuesEqual(array1.opt(i), array2.opt(i)))
                {
                    return false;
                }
            }
            return true;
        }
        return valuesEqual(val1, val2);
    }

    public Object getValue()
    {
        return value;
    }

    public DataType getType()
    {
        return type;
    }

    /**
     * The tags are compared before the values, so an Integer and a Long never match even if they
     * hold the same number.
     */
    @Override
    public boolean equals( Object other )
    {
        if (!(other instanceof Data))
        {
            return false;
        }

        Data otherData = (Data)other;

        if (type != otherData.getType())
        {
            return false;
        }

        return valuesEqual(value, otherData.getValue());
    }

    /**
     * JSON values hash by tag alone because equals compares them by content, and this keeps
     * content-equal objects on one hash. For other values, Integer 5 gives 31 * 1 + 5 = 36.
     */
    @Override
    public int hashCode()
    {
        if (value == null || type == DataType.TYPE_JSON)
        {
            return type.getCode();
        }
        return 31 * type.getCode() + value.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The tag code is written first. TYPE_NULL writes only the tag, and each other tag writes one
     * primitive or string. This order must match Data(Parcel) exactly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type.getCode());
        switch (type)
        {
            case TYPE_INTEGER:
                dest.writeInt((Integer)value);
                break;

            case TYPE_LONG:
                dest.writeLong((Long)value);
                break;

            case TYPE_STRING:
                dest.writeString((String)value);
                break;

            case TYPE_FLOAT:
                dest.writeFloat((Float)value);
                break;

            case TYPE_DOUBLE:
                dest.writeDouble((Double)value);
                break;

            case TYPE_JSON:
                dest.writeString(((JSONObject)value).toString());
                break;

            case TYPE_NULL:
            default:
        }

    }

    /**
     * Reads the tag first, then exactly the field that writeToParcel wrote for it.
     */
    Data(Parcel in)
    {
        type = DataType.fromCode(in.readInt());

        switch (type)
        {
            case TYPE_INTEGER:
                value = in.readInt();
                break;
            case TYPE_LONG:
                value = in.readLong();
                break;
            case TYPE_STRING:
                value = in.readString();
                break;
            case TYPE_FLOAT:
                value = in.readFloat();
                break;
            case TYPE_DOUBLE:
                value = in.readDouble();
                break;
            case TYPE_JSON:
                // The JSON arrives as the string written by toString in writeToParcel.
                String jsonValue = in.readString();

                try {
                    value = new JSONObject(jsonValue);
                }
                catch (JSONException e) {
                    // A string that does not parse turns this into a null Data instead of
                    // throwing. The string has already been consumed, so the parcel position stays
                    // in step.
                    value = null;
                    type = DataType.TYPE_NULL;

                }
                break;
            case TYPE_NULL:
            default:
        }
    }

    /**
     * Passing null leaves value null and the default TYPE_NULL tag.
     */
    public Data(String val)
    {
        if (val != null)
        {
            value = val;
            type = DataType.TYPE_STRING;
        }
    }

    /**
     * Passing null leaves value null and the default TYPE_NULL tag.
     */
    public Data(JSONObject val)
    {
        if (val != null)
        {
            value = val;
            type = DataType.TYPE_JSON;
        }
    }

    /**
     * Picks the tag from the runtime class of the argument. Unsupported classes such as Boolean or
     * JSONArray throw IllegalArgumentException instead of producing an untyped Data.
     */
    public Data(Object val)
    {
        if (val == null)
        {
            value = null;
            type = DataType.TYPE_NULL;
        }
        else if (val instanceof Integer)
        {
            value = val;
            type = DataType.TYPE_INTEGER;
        }
        else if (val instanceof Long)
        {
            value = val;
            type = DataType.TYPE_LONG;
        }
        else if (val instanceof String)
        {
            value = val;
            type = DataType.TYPE_STRING;
        }
        else if (val instanceof Float)
        {
            value = val;
            type = DataType.TYPE_FLOAT;
        }
        else if (val instanceof Double)
        {
            value = val;
            type = DataType.TYPE_DOUBLE;
        }
        else if (val instanceof JSONObject)
        {
            value = val;
            type = DataType.TYPE_JSON;
        }
        else
        {
            throw new IllegalArgumentException("Not a supported data");
        }
    }
}
