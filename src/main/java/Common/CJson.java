/*
 * Reads single values and arrays from JSON text with org.json, and builds a JSON object from a
 * map. The readers take the top-level object, or the first element when the text is an array. Bad,
 * null or missing input gives null, except parseJsonArray, which gives "[]".
 */
package Common;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CJson {
    /* the object to read from: json itself, or the first element when json is an array */
    private static JSONObject firstObject(String json) {
        // For example, both '{"a":1}' and '[{"a":1}]' yield the object holding "a". An empty
        // array, a first element that is not an object, or unparsable text yields null.
        if (json == null) {
            return null;
        }
        try {
            String text = json.trim();
            if (text.startsWith("[")) {
                JSONArray array = new JSONArray(text);
                return array.length() > 0 ? array.optJSONObject(0) : null;
            }
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    private static String toText(Object value) {
        // JSON null becomes Java null, and other values become their text, so the number 5 reads
        // as "5".
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        return value instanceof String ? (String) value : value.toString();
    }

    public static String parseJsonString(String json, String key) {
        JSONObject obj = firstObject(json);
        return obj == null ? null : toText(obj.opt(key));
    }

    public static String parseJsonArray(String json, String key) {
        JSONObject obj = firstObject(json);
        JSONArray array = obj == null ? null : obj.optJSONArray(key);
        // A missing key or bad input gives "[]", so callers can always parse the result as an
        // array.
        return array == null ? "[]" : array.toString();
    }

    public static String[] parseJsonArrayA(String json, String key) {
        JSONObject obj = firstObject(json);
        JSONArray array = obj == null ? null : obj.optJSONArray(key);
        // Unlike parseJsonArray, a missing array here gives null.
        return array == null ? null : elements(array);
    }

    public static String[] getJsonArray(String json) {
        if (json == null) {
            return null;
        }
        try {
            return elements(new JSONArray(json.trim()));
        } catch (JSONException e) {
            return null;
        }
    }

    private static String[] elements(JSONArray array) {
        String[] result = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            // valueToString writes each element as JSON text, so string elements keep their
            // quotes: "abc" comes out with the quote marks.
            result[i] = JSONObject.valueToString(array.opt(i));
        }
        return result;
    }

    public static String toJsonObject(Map<String, ?> fields) {
        JSONObject obj = new JSONObject();
        // Null map values are stored as JSON null, because JSONObject.put with a null value would
        // drop the key.
        fields.forEach((key, value) -> obj.put(key, value == null ? JSONObject.NULL : value));
        return obj.toString();
    }
}
