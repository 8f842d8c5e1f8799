/*
 * Converts between JSON text and org.json values. The parse methods read the first value from a
 * string and cast it to the expected container, giving null when the input is null, malformed or
 * of the other kind. The toJSON overloads serialize by recursion: the Object version dispatches on
 * runtime type, and the container versions call back into it for each member, all appending to one
 * shared StringBuilder. The String-returning wrappers catch JSONException, log it through
 * Debug.error and return an empty string.
 */
package com.brisalio.util;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class JSON {

    public static JSONObject parseObjectOrNull(String json) {
        JSONObject result = null;
        try {
            // Only the first value is read, and a top-level array such as "[1]" makes the cast
            // throw ClassCastException, which is caught below, so the result stays null.
            result = json == null ? null : (JSONObject)new JSONTokener(json).nextValue();
        } catch (Exception e) {
        }
        return result;
    }

    public static JSONArray parseListOrNull(String json) {
        JSONArray result = null;
        try {
            // The same as the object case in reverse: "{}" fails the cast, the failure is logged
            // and null is returned.
            result = json == null ? null : (JSONArray)new JSONTokener(json).nextValue();
        } catch (Exception e) {
            Debug.error("JSON parsing failed! " + e);
        }
        return result;
    }

    public static void toJSON(Object obj, StringBuilder str) throws JSONException {
        // Both Java null and the JSONObject.NULL sentinel become the literal null, and any type
        // not matched below, such as a Character, throws.
        if (obj == null || obj == JSONObject.NULL) {
            str.append("null");
        } else if (obj instanceof JSONObject) {
            toJSON((JSONObject)obj, str);
        } else if (obj instanceof JSONArray) {
            toJSON((JSONArray)obj, str);
        } else if (obj instanceof String) {
            str.append(JSONObject.quote((String)obj));
        } else if (obj instanceof Boolean) {
            str.append(Boolean.toString((Boolean)obj));
        } else if (obj instanceof Double) {
            str.append(Double.toString((Double)obj));
        } else if (obj instanceof Float) {
            str.append(Float.toString((Float)obj));
        } else if (obj instanceof Integer) {
            str.append(Integer.toString((Integer)obj));
        } else if (obj instanceof Long) {
            str.append(Long.toString((Long)obj));
        } else if (obj instanceof Short) {
            str.append(Short.toString((Short)obj));
        } else if (obj instanceof Byte) {
            str.append(Byte.toString((Byte)obj));
        } else {
            throw new JSONException("unencodable object");
        }
    }

    public static void toJSON(JSONObject obj, StringBuilder str) throws JSONException {
        str.append('{');
        // Members are written in the order obj.keys() yields them, with a comma before every key
        // except the first, so keys a and b become {"a":1,"b":2} and an empty object becomes {}.
        Iterator<String> i = obj.keys();
        boolean first = true;
        for (String key; i.hasNext(); ) {
            if (first) {
                if (first) {
                    first = false;
                } else {
                    first = true;
                }
            } else {
                str.append(',');
            }
            key = i.next();
            str.append(JSONObject.quote(key));
            str.append(':');
            toJSON(obj.get(key), str);
        }
        str.append('}');
    }

    public static void toJSON(JSONArray obj, StringBuilder str) throws JSONException {
        str.append('[');
        int len = obj.length();
        for (int i = 0; i < len; i++) {
            toJSON(obj.get(i), str);
            // A comma follows every element but the last, so two elements give "[1,2]" and an
            // empty array gives "[]" without entering the loop.
            if (i != len-1) {
                str.append(',');
            }
        }
        str.append(']');
    }


    public static String toJSON(Object obj) {
        StringBuilder str = new StringBuilder(200);
        try {
            // obj has static type Object here, so this call resolves to the dispatching overload
            // even when a JSONObject is passed.
            toJSON(obj, str);
        } catch (JSONException e) {
            Debug.error("error encoding json object! " + obj);
            // The partly filled builder is dropped, so callers never receive truncated JSON.
            return "";
        }
        return str.toString();
    }

    public static String toJSON(JSONObject obj) {
        StringBuilder str = new StringBuilder(200);
        try {
            toJSON(obj, str);
        } catch (JSONException e) {
            Debug.error("error encoding json object!");
            return "";
        }
        return str.toString();
    }

    public static String toJSON(JSONArray array) {
        StringBuilder str = new StringBuilder(200);
        try {
            toJSON(array, str);
        } catch (JSONException e) {
            Debug.error("error encoding json array!");
            return "";
        }
        return str.toString();
    }
}
