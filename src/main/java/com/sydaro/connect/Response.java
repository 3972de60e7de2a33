/*
 * Wraps one server reply, either a JSON object or a bitmap with its tag and thumbnail flag, and
 * turns JSON arrays into entity lists by reflection. parseJSON finds the array key through the
 * entity class's static getJsonFieldName. deserializeArray maps each object element, and
 * deserializeObject fills fields of the same name up the class hierarchy through convert. Only
 * String, numeric and boolean fields are filled; others keep their initial values.
 */
package com.sydaro.connect;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/** A server answer: a JSON result, or a bitmap for image requests. JSON maps onto entities by field name. */
public class Response {
    private JSONObject jsonResult;
    private Bitmap bitmap;
    private String tag;
    private boolean isThumb;

    public Response(JSONObject json) {
        this.jsonResult = json;
    }

    public Response(Bitmap bitmap) {
        this(bitmap, null, false);
    }

    public Response(Bitmap bitmap, String tag, boolean isThumb) {
        this.bitmap = bitmap;
        this.tag = tag;
        this.isThumb = isThumb;
    }

    public JSONObject getJsonResult() {
        return jsonResult;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public boolean isResultAThumb() {
        return isThumb;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /** Reads the array named by the entity's static getJsonFieldName() and maps each element onto the entity. */
    public <T> List<T> parseJSON(Class<T> clazz) {
        try {
            // invoke(null) calls the static method; an entity that inherits AbstractEntity's
            // version yields "items" unless it declares its own.
            String key = (String) clazz.getMethod("getJsonFieldName").invoke(null);
            JSONArray array = jsonResult == null ? null : jsonResult.optJSONArray(key);
            return array == null ? new ArrayList<T>() : deserializeArray(clazz, array);
        } catch (Exception e) {
            // Any failure, such as a missing key method or an IllegalArgumentException from
            // deserializeObject, gives an empty list instead of an exception.
            return new ArrayList<T>();
        }
    }

    public static <T> List<T> deserializeArray(Class<T> clazz, JSONArray array) {
        List<T> list = new ArrayList<T>();
        for (int i = 0; i < array.length(); i++) {
            // Elements that are not objects, such as numbers or nulls, are skipped, so the list
            // can be shorter than the array.
            JSONObject json = array.optJSONObject(i);
            if (json != null) {
                list.add(deserializeObject(clazz, json));
            }
        }
        return list;
    }

    public static <T> T deserializeObject(Class<T> clazz, JSONObject json) {
        try {
            // Needs an accessible no-argument constructor, or this throws and is rethrown as
            // IllegalArgumentException.
            T object = clazz.newInstance();
            // Walks up to but not including Object so inherited fields are filled too.
            for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    Object value = json.opt(field.getName());
                    // Static and final fields are left alone, and so are keys missing from the
                    // JSON or set to JSON null, so those fields keep their initial values, e.g. an
                    // initial "" stays "".
                    if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || value == null || value == JSONObject.NULL) {
                        continue;
                    }
                    Object converted = convert(field.getType(), value);
                    if (converted != null) {
                        field.setAccessible(true);
                        field.set(object, converted);
                    }
                }
            }
            return object;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Object convert(Class<?> type, Object value) {
        String text = value.toString();
        try {
            if (type == String.class) {
                return text;
            } else if (type == int.class || type == Integer.class) {
                // Numbers are narrowed directly, e.g. 3.9 into an int field gives 3; strings are
                // parsed, so "3.9" throws, convert returns null and the field stays unset.
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text);
            } else if (type == long.class || type == Long.class) {
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text);
            } else if (type == double.class || type == Double.class) {
                return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(text);
            } else if (type == float.class || type == Float.class) {
                return value instanceof Number ? ((Number) value).floatValue() : Float.valueOf(text);
            } else if (type == boolean.class || type == Boolean.class) {
                // A JSON boolean is used as it is; otherwise only the text "true" or "1" gives
                // true, so the number 1 gives true and "yes" gives false.
                return value instanceof Boolean ? value : "true".equals(text) || "1".equals(text);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }
}
