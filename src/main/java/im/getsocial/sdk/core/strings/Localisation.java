/*
 * Selects the SDK's interface strings from a language code and holds the choice in static state
 * shared by all callers. A requested code is resolved to a registered language by exact match,
 * then by the explicit fallback lists, then by its first two characters, and finally falls back to
 * English; the matching LanguageStrings class is then instantiated reflectively. While nothing is
 * loaded, the getters resolve the device locale on demand. Each successful change runs a push
 * notification update and fires a USER_LANGUAGE_CHANGED event. getLocalisedString picks a
 * translation out of a JSON object keyed by language code.
 */
package im.getsocial.sdk.core.strings;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.events.Bus;
import im.getsocial.sdk.core.events.Event;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.UserPushNotificationsUpdate;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Localisation {

    private static final String TAG = Localisation.class.getSimpleName();

    public static final String DEFAULT_LANGUAGE = "en";

    private static LanguageStrings languageStrings;
    /**
     * Maps a registered code to other codes that should resolve to it, such as "zh-TW" to
     * "zh-Hant".
     */
    private static Map<String, List<String>> languageCodeFallbacks = new HashMap<>();
    private static String userLanguageCode;
    /**
     * Registry of supported codes; each class is created through newInstance, so it needs an
     * accessible no-argument constructor.
     */
    private static Map<String, Class<? extends LanguageStrings>> languages = new HashMap<>();

    static {

        languages.put("da", da.class);
        languages.put("de", de.class);
        languages.put("en", en.class);
        languages.put("es", es.class);
        languages.put("fr", fr.class);
        languages.put("it", it.class);
        languages.put("nb", nb.class);
        languages.put("nl", nl.class);
        languages.put("pt", pt.class);
        languages.put("ru", ru.class);
        languages.put("sv", sv.class);
        languages.put("tr", tr.class);

        languages.put("is", is.class);
        languages.put("ja", ja.class);
        languages.put("ko", ko.class);
        languages.put("zh-Hans", zhHans.class);
        languages.put("zh-Hant", zhHant.class);
        languages.put("id", id.class);
        languages.put("tl", tl.class);
        languages.put("ms", ms.class);
        languages.put("pt-br", ptBR.class);
        languages.put("vi", vi.class);

        languageCodeFallbacks.put("zh-Hans", Arrays.asList("zh", "zh-CN", "zh-SG"));
        languageCodeFallbacks.put("zh-Hant", Arrays.asList("zh-TW", "zh-HK"));
    }

    public static String getDeviceLanguageCode() {
        // Gives codes like "de-AT". With no country it gives "de-", which convertLanguageCode
        // trims to "de".
        // Android still reports Indonesian by its legacy code "in"; it is registered as "id".
        final String language = Locale.getDefault().getLanguage().equals("in") ? "id" : Locale.getDefault().getLanguage();
        final String code = language + "-" + Locale.getDefault().getCountry();
        Log.d(TAG, "Device language code requested " + code);
        return code;
    }

    public static String getUserLanguageCode() {
        // While no strings are loaded, a call resolves the device language first; once they are
        // loaded, the stored code is returned as is.
        if (languageStrings == null) {
            setUserLanguageCode(getDeviceLanguageCode());
        }
        return userLanguageCode;
    }

    public static void setUserLanguageCode(final String languageCode) {
        // Null or empty input is ignored, and the current language stays in place.
        if (languageCode == null || languageCode.isEmpty()) {
            return;
        }

        final String convertedLanguageCode = convertLanguageCode(languageCode);
        try {
            // convertLanguageCode only returns registered keys, so this lookup finds a class.
            languageStrings = languages.get(convertedLanguageCode).newInstance();
            // The code is stored only after instantiation succeeds; on a reflection failure both
            // the code and the strings keep their previous values.
            userLanguageCode = convertedLanguageCode;
            OperationHandler.getInstance().execute(new UserPushNotificationsUpdate());
            Bus.getInstance().fireEvent(Event.Type.USER_LANGUAGE_CHANGED, userLanguageCode);
        } catch (InstantiationException e) {
            Log.e(TAG, e, e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(TAG, e, e.getMessage());
        }
    }

    protected static String convertLanguageCode(String languageCode) {

        if (languages.containsKey(languageCode)) {
            Log.d(TAG, "Language code %s found", languageCode);
            return languageCode;
        }

        final String fallbackLanguage = findFallbackLanguage(languageCode);
        if (fallbackLanguage != null) {
            Log.d(TAG, "Language code %s fallback to %s", languageCode, fallbackLanguage);
            return fallbackLanguage;
        }

        // For example "de-AT" becomes "de" here, while an unregistered "xx-YY" falls to the
        // default "en".
        if (languageCode.length() > 2 && languages.containsKey(languageCode.substring(0, 2))) {
            final String code = languageCode.substring(0, 2);
            Log.d(TAG, "Language code %s converted to %s", languageCode, code);
            languageCode = code;
        } else {
            Log.d(TAG, "Language code %s not found, using default language %s", languageCode, DEFAULT_LANGUAGE);
            languageCode = DEFAULT_LANGUAGE;
        }
        return languageCode;
    }

    private static String findFallbackLanguage(final String languageCode) {
        // The fallback lists share no codes, so the iteration order of the HashMap cannot change
        // the result.
        for (final Map.Entry<String, List<String>> languageCodeEntry : languageCodeFallbacks.entrySet()) {
            if (languageCodeEntry.getValue().contains(languageCode)) {
                return languageCodeEntry.getKey();
            }
        }

        return null;
    }

    public static LanguageStrings getLanguageStrings() {
        if (languageStrings == null) {
            setUserLanguageCode(getDeviceLanguageCode());
        }
        return languageStrings;
    }

    public static String getLocalisedString(String source) {
        if (source == null) {
            Log.e(TAG, "Can't localize null string, returning empty string");
            return "";
        }

        try {
            // Expects source to be a JSON object of translations, for example
            // {"en":"Hi","de":"Hallo"}. For the code "de" it returns "Hallo"; for "zh-Hant" it
            // tries "zh-Hant", then "zh", then "en", and if none exists it returns source
            // unchanged.
            final JsonObject jsonObject = GsonHelper.parseToJsonObject(source);
            final String languageCode = getUserLanguageCode();
            if (jsonObject.has(languageCode)) {
                return jsonObject.get(languageCode).getAsString();
            }
            // Every registered code has at least two characters, so this substring cannot fail.
            final String shortLang = languageCode.substring(0, 2);
            if (jsonObject.has(shortLang)) {
                return jsonObject.get(shortLang).getAsString();
            }
            return GsonHelper.asString(jsonObject.get("en"), source);
        } catch (IllegalStateException | ParsingException e) {
            // Text that is not a JSON object is treated as already localised and returned as is.
            return source;
        }
    }
}
