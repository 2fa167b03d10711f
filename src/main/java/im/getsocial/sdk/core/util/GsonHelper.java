/*
 * Static JSON utilities built on one shared Gson instance and one shared parser. The parse methods
 * turn strings or streams into Gson trees and wrap syntax errors or a wrong root shape in
 * ParsingException. The as- and opt- accessors return a caller-supplied default when an element is
 * missing, JSON null or of the wrong type. putObject and the builder methods write plain Java
 * values into JsonObjects, and getLocalisableString reads a value that may hold either a string or
 * structured JSON.
 */
package im.getsocial.sdk.core.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import im.getsocial.sdk.core.resource.ParsingException;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Map;

import lombok.SneakyThrows;

public class GsonHelper {
    private static final Gson gson;
    private static final JsonParser gsonParser = new JsonParser();

    static {
        GsonBuilder builder = new GsonBuilder();
        // With serializeNulls, null fields are written as JSON null instead of being left out of
        // the output.
        builder.serializeNulls();
        gson = builder.create();
    }

    public static Gson getGson() {
        return gson;
    }

    public static JsonParser getGsonParser() {
        return gsonParser;
    }

    /**
     * Reads the whole stream, joins its lines with newlines and parses the text as an object. Any
     * failure, including a ParsingException from parseToJsonObject, is logged and gives null. A
     * null stream also gives null. The reader and the stream are closed in finally on every path.
     */
    public static JsonObject parseInputStreamToJsonObject(InputStream is) {
        if (is != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));

            StringBuilder sb = new StringBuilder();
            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append('\n');
                }
                return parseToJsonObject(sb.toString());
            } catch (Exception e) {
                Log.e(e, e.getMessage());
            } finally {
                try {
                    reader.close();
                    is.close();
                } catch (Exception e) {
                    Log.e(e, e.getMessage());
                }
            }
        }
        return null;
    }

    @SneakyThrows
    public static JsonElement parse(String jsonString) {
        try {
            return getGsonParser().parse(jsonString);
        } catch (IllegalStateException | JsonSyntaxException e) {
            throw new ParsingException(e);
        }
    }

    @SneakyThrows
    public static JsonObject parseToJsonObject(String jsonObjectString) {
        try {
            // getAsJsonObject throws IllegalStateException when the root is not an object, for
            // example "[1]", so that case also becomes a ParsingException.
            return getGsonParser().parse(jsonObjectString).getAsJsonObject();
        } catch (IllegalStateException | JsonSyntaxException e) {
            throw new ParsingException(e);
        }
    }

    @SneakyThrows
    public static JsonArray parseToJsonArray(String jsonArrayString) {
        try {
            return getGsonParser().parse(jsonArrayString).getAsJsonArray();
        } catch (IllegalStateException | JsonSyntaxException e) {
            throw new ParsingException(e);
        }
    }

    /**
     * Tries the conversion and reports whether it threw. A null element, a non-numeric string such
     * as "abc", or an object all give false. A numeric string such as "12" gives true.
     */
    public static boolean canConvertToInt(JsonElement element) {
        boolean valid = false;
        try {
            element.getAsInt();
            valid = true;
        } catch (Exception e) {
            // Nothing
        }
        return valid;
    }

    public static boolean canConvertToLong(JsonElement element) {
        boolean valid = false;
        try {
            element.getAsLong();
            valid = true;
        } catch (Exception e) {
            // Nothing
        }
        return valid;
    }

    public static boolean isJsonArray(Object element) {
        // Accepts any Object and returns false for anything that is not a JsonElement, so callers
        // can pass raw map values.
        return element != null && element instanceof JsonElement && !isNull((JsonElement) element) && ((JsonElement) element).isJsonArray();
    }

    public static boolean isJsonObject(Object element) {
        return element != null && element instanceof JsonElement && !isNull((JsonElement) element) && ((JsonElement) element).isJsonObject();
    }

    public static boolean isTextual(JsonElement element) {
        return !isNull(element) && element.isJsonPrimitive() && element.getAsJsonPrimitive().isString();
    }

    public static boolean asBoolean(JsonElement element, boolean defaultValue) {
        return element != null && !isNull(element) && element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean() ? element.getAsBoolean() : defaultValue;
    }

    public static long asLong(JsonElement element, long defaultValue) {
        // Unlike asInt, numeric strings are accepted here through canConvertToLong: the string
        // "42" gives 42, while asInt returns the default for it.
        return element != null && !isNull(element) && element.isJsonPrimitive() && canConvertToLong(element) ? element.getAsLong() : defaultValue;
    }

    public static String asString(JsonElement element, String defaultValue) {
        return element != null && !isNull(element) && element.isJsonPrimitive() && element.getAsJsonPrimitive().isString() ? element.getAsString() : defaultValue;
    }

    public static JsonObject asJsonObject(JsonElement element, JsonObject defaultValue) {
        return element != null && !isNull(element) && element.isJsonObject() ? element.getAsJsonObject() : defaultValue;
    }

    public static JsonArray asJsonArray(JsonElement element, JsonArray defaultValue) {
        return element != null && !isNull(element) && element.isJsonArray() ? element.getAsJsonArray() : defaultValue;
    }

    public static int asInt(JsonElement element, int defaultValue) {
        // Only JSON numbers pass, and intValue narrows them: 3.9 gives 3, and a value above the
        // int range wraps.
        return element != null && !isNull(element) && element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber() ? element.getAsJsonPrimitive().getAsNumber().intValue() : defaultValue;
    }

    public static boolean isNull(JsonElement element) {
        return element == null || element.isJsonNull();
    }

    public static void putOptProperty(JsonObject object, String name, String value) {
        // A null name or value adds nothing and leaves any existing property unchanged.
        if(name != null && value != null) {
            object.addProperty(name, value);
        }
    }

    /**
     * A missing object or key leaves the element null, which canConvertToInt rejects, so the
     * default is returned.
     */
    public static int optInt(JsonObject object, String name, int defaultValue) {
        JsonElement element = null;
        if (object != null) {
            element = object.get(name);
        }
        if (canConvertToInt(element)) {
            return element.getAsInt();
        }
        return defaultValue;
    }

    public static JsonArray createJsonArrayFromCollection(Collection<String> collection) {
        JsonArray array = new JsonArray();
        for (String item : collection) {
            array.add(item);
        }
        return array;
    }

    /**
     * A null value removes the key. Types that none of the checks cover, such as Float or a Map,
     * add nothing and leave any earlier entry under that name in place. At most one branch matches
     * a given value.
     */
    public static void putObject(JsonObject object, String name, Object value) {
        if(object != null) {
            if(value == null) {
                object.remove(name);
            }
            if (value instanceof JsonObject) {
                object.add(name, (JsonObject) value);
            }
            if (value instanceof JsonArray) {
                object.add(name, (JsonArray) value);
            }
            if (value instanceof String) {
                object.addProperty(name, (String) value);
            }
            if (value instanceof Boolean) {
                object.addProperty(name, (Boolean) value);
            }
            if (value instanceof Integer) {
                object.addProperty(name, (Integer) value);
            }
            if (value instanceof Long) {
                object.addProperty(name, (Long) value);
            }
            if (value instanceof Double) {
                object.addProperty(name, (Double) value);
            }
            if (value instanceof JsonNull) {
                object.add(name, JsonNull.INSTANCE);
            }
        }
    }

    /**
     * Every entry goes through putObject, so null values and unsupported types produce no key in
     * the result.
     */
    public static <T> JsonObject createJsonObjectFromGenericMap(Map<String, T> map) {
        JsonObject newJsonObject = new JsonObject();
        for (Map.Entry<String, T> entry : map.entrySet()) {
            GsonHelper.putObject(newJsonObject, entry.getKey(), entry.getValue());
        }
        return newJsonObject;
    }

    /**
     * Returns the value of {@code key} in {@code source} as JSON text if it is an object or an array,
     * otherwise as a string, falling back to {@code defaultValue}.
     */
    public static String getLocalisableString(JsonObject source, String key, String defaultValue) {
        JsonElement value = source.get(key);

        // An object value such as {"en":"Hi"} comes back as its JSON text for later localisation.
        // A number or boolean value gives the default, because asString accepts only string
        // primitives.
        return isJsonObject(value) || isJsonArray(value) ? value.toString() : asString(value, defaultValue);
    }

}
