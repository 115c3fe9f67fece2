/*
 * Looks up string resources by name through one shared instance, in the app language from settings
 * when one is set. getString defers to getStringInLang, which strips the prefix and finds the
 * resource id by name. For a non-empty language, it reads the string through a context configured
 * for that locale.
 */
package localization;

import android.content.Context;
import android.content.res.Configuration;

import com.cylara.mobiaudit.AppContext;
import com.cylara.mobiaudit.model.AppSettings;

import java.util.Locale;

/**
 * The app's texts. A key, with or without the "R.string." prefix, names an Android string
 * resource; the app language from AppSettings picks the locale, and a key with no text comes back
 * as it is.
 */
public class Localizer {
    private static final String PREFIX = "R.string.";
    private static final Localizer INSTANCE = new Localizer();

    public static Localizer getInstance() {
        return INSTANCE;
    }

    /** The language texts are shown in: the app language, or the device's. */
    public Language getLanguage() {
        String lang = AppSettings.getInstance().getLanguage();
        return new Language(lang != null && !lang.isEmpty() ? lang : Locale.getDefault().getLanguage());
    }

    public String getString(String key) {
        return getStringInLang(key, AppSettings.getInstance().getLanguage());
    }

    public String getStringInLang(String key, String language) {
        if (key == null) {
            return null;
        }
        String name = key.startsWith(PREFIX) ? key.substring(PREFIX.length()) : key;
        Context context = AppContext.getContext();
        // Lookup by name returns 0 when no such string exists. For example, the key
        // "R.string.missing" comes back unchanged, prefix included.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        if (id == 0) {
            return key;
        }
        // A separate configuration context leaves the app's own locale untouched; with no
        // language, the device locale decides.
        if (language != null && language.length() > 0) {
            Configuration config = new Configuration(context.getResources().getConfiguration());
            config.setLocale(new Locale(language));
            context = context.createConfigurationContext(config);
        }
        return context.getString(id);
    }
}
