/*
 * Holds two distinct, empty AppConfig singletons made at class load; each accessor always returns
 * the same instance.
 */
package app.di;

/** The configuration objects behind AppSettingsProvider and UrlConfigProvider. */
final class AppModule {
    private static final AppConfig SETTINGS = new AppConfig() {};
    private static final AppConfig URL_CONFIG = new AppConfig() {};

    private AppModule() {}

    static AppConfig settings() {
        return SETTINGS;
    }

    static AppConfig urlConfig() {
        return URL_CONFIG;
    }
}
