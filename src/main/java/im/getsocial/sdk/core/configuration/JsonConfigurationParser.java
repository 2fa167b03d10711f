/*
 * Reads a JSON UI configuration and applies it to the shared GetSocial configuration object inside
 * one begin/end transaction. parse handles the optional "base-design", "assets-base-path" and
 * "elements" sections in that order. Each element property is routed by its combined
 * "element.property" key to a typed helper (text style, drawable, color, animation, aspect ratio,
 * dimension, insets). Helpers look back into the root object for "text-styles" and "base-design"
 * when they resolve references and fractions.
 */
package im.getsocial.sdk.core.configuration;

import android.graphics.Color;
import android.graphics.Typeface;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

import java.util.Map;
import java.util.regex.Pattern;

public class JsonConfigurationParser {
    /**
     * Captured once when the class loads, so every parse call writes to the same configuration
     * instance.
     */
    private static Configuration configuration = GetSocial.getConfiguration();

    public static void parse(JsonObject rootJsonObject) {
        // All setters below run between beginTransaction and endTransaction; an exception thrown
        // by a helper leaves parse before endTransaction is reached.
        configuration.beginTransaction();

        if (!GsonHelper.isNull(rootJsonObject.get("base-design"))) {
            parseBaseDesign(rootJsonObject.getAsJsonObject("base-design"));
        }

        if (!GsonHelper.isNull(rootJsonObject.get("assets-base-path"))) {
            String basePath = rootJsonObject.get("assets-base-path").getAsString();
            configuration.setBasePath(basePath);
        }

        if (!GsonHelper.isNull(rootJsonObject.get("elements"))) {
            JsonObject elementsJsonObject = rootJsonObject.getAsJsonObject("elements");

            for (Map.Entry<String, JsonElement> jsonElementEntry : elementsJsonObject.entrySet()) {
                String key = jsonElementEntry.getKey();
                // The root object is passed rather than the element object, because text styles
                // and window fractions are resolved against other root sections.
                parseElement(key, rootJsonObject);
            }
        }

        configuration.endTransaction();
    }

    private static void parseBaseDesign(final JsonObject baseDesignObject) {
        // All four keys are required; a missing one makes get return null and the chained getter
        // throws.
        String scaleMode = baseDesignObject.get("scale-mode").getAsString();
        int width = baseDesignObject.get("width").getAsInt();
        int height = baseDesignObject.get("height").getAsInt();
        int ppi = baseDesignObject.get("ppi").getAsInt();

        configuration.setBaseDesign(width, height, ppi, scaleMode);
    }

    private static void parseElement(String elementName, JsonObject rootJsonObject) {
        JsonObject elementsJsonObject = rootJsonObject.getAsJsonObject("elements");
        JsonObject elementJsonObject = elementsJsonObject.getAsJsonObject(elementName);

        for (Map.Entry<String, JsonElement> entry : elementJsonObject.entrySet()) {
            String key = entry.getKey();
            // Keys are namespaced by element, e.g. element "window" with property "width" gives
            // "window.width", which the configuration checks for its type.
            final String elementKey = elementName + "." + key;

            // The first matching category wins, and a key that matches none of them is silently
            // ignored.
            if (configuration.isTextStyle(elementKey)) {
                parseTextStyle(rootJsonObject, elementKey, elementJsonObject.get(key).getAsString());
            } else if (configuration.isDrawable(elementKey)) {
                String imagePath = elementJsonObject.get(key).getAsString();
                configuration.setImagePath(elementKey, imagePath);
            } else if (configuration.isColor(elementKey)) {
                String color = elementJsonObject.get(key).getAsString();
                // A value like "0xFF336699" becomes "#FF336699", which Color.parseColor reads as
                // ARGB.
                configuration.setColor(elementKey, Color.parseColor(color.replace("0x", "#")));
            } else if (configuration.isAnimationStyle(elementKey)) {
                parseAnimationStyle(elementKey, elementJsonObject.get(key)
                    .getAsString());
            } else if (configuration.isAspectRatio(elementKey)) {
                parseAspectRatio(elementName, elementKey, elementJsonObject.get(key));

            } else if (configuration.isDimension(elementKey)) {
                float dimension = (float) elementJsonObject.get(key).getAsDouble();
                parseDimension(elementName, rootJsonObject, elementKey, dimension);
            } else if (configuration.isInsets(elementKey) || configuration.isPaddings(elementKey)) {
                parseInsetsAndPaddings(elementName, elementKey, elementJsonObject.get(key).getAsString());
            }
        }
    }

    private static void parseDimension(final String elementName, final JsonObject rootJsonObject, String dimensionName, float value) {
        // Only window width and height between 0 and 1 (exclusive) are fractions of the base
        // design, e.g. 0.5 with base width 640 gives 320; 0, 1 and larger values are kept as
        // absolute. This reads "base-design" from the root, so a fraction needs that section
        // present.
        if (elementName.equals("window")) {
            if (value > 0 && value < 1) {
                if (dimensionName.equals("window.width")) {
                    int baseWidth = rootJsonObject.getAsJsonObject("base-design").get("width").getAsInt();
                    value = value * baseWidth;
                } else if (dimensionName.equals("window.height")) {
                    int baseHeight = rootJsonObject.getAsJsonObject("base-design").get("height").getAsInt();
                    value = value * baseHeight;
                }
            }
        }

        if (elementName.equals("title")) {
            // Index 1 is the property part of "title.margin-top"; the value is stored under the
            // header key instead.
            if (dimensionName.split(Pattern.quote("."))[1].equals("margin-top")) {
                Log.w("This property is deprecated, use header.padding-top instead");
                dimensionName = "header.padding-top";
            }
        }

        configuration.setDimension(dimensionName, value);
    }

    private static void parseInsetsAndPaddings(String elementName, String propertyName, String value) {
        // Expects exactly four space-separated integers, e.g. "10 20 10 20", passed in order;
        // other counts throw, and non-integer parts throw NumberFormatException. Paddings are
        // stored through setInsets as well.
        String[] parsedInsets = value.split(" ");
        if (parsedInsets.length == 4) {
            configuration.setInsets(propertyName, Integer.parseInt(parsedInsets[0]), Integer.parseInt(parsedInsets[1]), Integer.parseInt(parsedInsets[2]), Integer.parseInt(parsedInsets[3]));
        } else {
            throw new RuntimeException(String.format("Insets for %s cannot be parsed", elementName));
        }
    }

    private static void parseAspectRatio(String elementName, String elementKey, JsonElement jsonElement) {
        // A string is read as "width:height", e.g. "16:9" gives about 1.778; any other JSON value
        // is taken as the ratio itself, e.g. 1.5.
        if (GsonHelper.isTextual(jsonElement)) {
            String aspectRatioValue = jsonElement.getAsString();
            String[] parsedRatio = aspectRatioValue.split(":");

            if (parsedRatio.length == 2) {
                configuration.setAspectRatio(elementKey, Float.parseFloat(parsedRatio[0]) / Float.parseFloat(parsedRatio[1]));
            } else {
                throw new RuntimeException(String.format("Aspect ratio for %s cannot be parsed", elementName));
            }
        } else {
            double aspectRatio = jsonElement.getAsDouble();
            configuration.setAspectRatio(elementKey, (float) aspectRatio);
        }
    }

    private static void parseAnimationStyle(String elementKey, String style) {
        int animationStyle;
        // Unrecognised names fall through to the same value as "scale".
        switch (style) {
            case "none":
                animationStyle = 0;
                break;
            case "fade":
                animationStyle = 2;
                break;
            case "fade-and-scale":
                animationStyle = 3;
                break;
            case "scale":
            default:
                animationStyle = 1;
                break;
        }
        configuration.setAnimationStyle(elementKey, animationStyle);
    }

    private static void parseTextStyle(JsonObject rootJsonObject, String textStyleName, String value) {
        // The element's value names an entry under the root "text-styles" object, where "font" and
        // "font-size" are required and the remaining fields default to 0.
        JsonObject textStylesJsonObject = rootJsonObject.getAsJsonObject("text-styles");
        JsonObject textStyleObject = textStylesJsonObject.getAsJsonObject(value);
        String fontName = textStyleObject.get("font").getAsString();
        float fontSize = (float) textStyleObject.get("font-size").getAsDouble();
        int fontColor = 0;
        if (!GsonHelper.isNull(textStyleObject.get("font-color"))) {
            fontColor = Color.parseColor(textStyleObject.get("font-color").getAsString().replace("0x", "#"));
        }
        int strokeSize = GsonHelper.optInt(textStyleObject, "stroke-size", 0);
        int strokeColor = 0;
        if (!GsonHelper.isNull(textStyleObject.get("stroke-color"))) {
            strokeColor = Color.parseColor(textStyleObject.get("stroke-color").getAsString().replace("0x", "#"));
        }
        int strokeOffsetX = GsonHelper.optInt(textStyleObject, "stroke-offset-x", 0);
        int strokeOffsetY = GsonHelper.optInt(textStyleObject, "stroke-offset-y", 0);

        // A font name with an extension is treated as a font file path
        if (-1 != fontName.lastIndexOf(".")) {
            // The setter takes stroke color before stroke size, the reverse of the order in which
            // they are read above.
            configuration.setTextStyle(textStyleName, fontName, fontSize, fontColor, strokeColor, strokeSize, strokeOffsetX, strokeOffsetY);
        } else {
            // A plain family name is resolved as a system typeface in normal style.
            Typeface typeface = Typeface.create(fontName, Typeface.NORMAL);
            configuration.setTextStyle(textStyleName, typeface, fontSize, fontColor, strokeColor, strokeSize, strokeOffsetX, strokeOffsetY);
        }
    }
}
