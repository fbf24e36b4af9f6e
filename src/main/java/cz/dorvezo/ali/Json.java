package cz.dorvezo.ali;

import android.support.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.Iterator;

/**
 * A JSON node over org.json: an object ({@link Dict}), an array ({@link Array}) or a scalar
 * ({@link Value}). Text that does not parse is a null value.
 */
public class Json {
    protected final Object mValue;

    Json(@Nullable Object value) {
        mValue = value == JSONObject.NULL ? null : value;
    }

    public static Json parse(String text) {
        try {
            return wrap(new JSONTokener(text).nextValue());
        } catch (JSONException e) {
            return new Value(null);
        }
    }

    static Json wrap(@Nullable Object value) {
        if (value instanceof JSONObject) {
            return new Dict((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return new Array((JSONArray) value);
        }
        return new Value(value);
    }

    @Nullable
    public Dict asDict() {
        return mValue instanceof JSONObject ? new Dict((JSONObject) mValue) : null;
    }

    @Nullable
    public Array asArray() {
        return mValue instanceof JSONArray ? new Array((JSONArray) mValue) : null;
    }

    /** The text of a string, the digits of a number, the JSON text of an object or array; null for null. */
    @Nullable
    public String asString() {
        return mValue == null ? null : mValue.toString();
    }

    /** A number, or a string holding one; 0 otherwise. */
    public double asDouble() {
        if (mValue instanceof Number) {
            return ((Number) mValue).doubleValue();
        }
        try {
            return mValue == null ? 0 : Double.parseDouble(mValue.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public String toString() {
        return String.valueOf(mValue);
    }

    public static class Value extends Json {
        public Value(@Nullable Object value) {
            super(value);
        }
    }

    public static class Dict extends Json {
        public Dict(JSONObject object) {
            super(object);
        }

        /** The member's node, null for an absent key. */
        @Nullable
        public Json get(String key) {
            JSONObject object = (JSONObject) mValue;
            return object.has(key) ? wrap(object.opt(key)) : null;
        }

        public boolean containsKey(String key) {
            return ((JSONObject) mValue).has(key);
        }

        @Override
        public Dict asDict() {
            return this;
        }
    }

    public static class Array extends Json implements Iterable<Value> {
        public Array(JSONArray array) {
            super(array);
        }

        @Override
        public Array asArray() {
            return this;
        }

        @Override
        public Iterator<Value> iterator() {
            final JSONArray array = (JSONArray) mValue;
            return new Iterator<Value>() {
                private int mIndex;

                @Override
                public boolean hasNext() {
                    return mIndex < array.length();
                }

                @Override
                public Value next() {
                    return new Value(array.opt(mIndex++));
                }
            };
        }
    }
}
