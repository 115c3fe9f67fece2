/*
 * Wraps a language code; Localizer builds one from the settings or from the device locale.
 */
package localization;

/** A language the app's texts are shown in. */
public class Language {
    private final String code;

    public Language(String code) {
        this.code = code;
    }

    /** The ISO 639-1 code, e.g. "en". */
    public String getCode() {
        return code;
    }
}
