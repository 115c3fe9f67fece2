/*
 * Supplies the AppConfig from AppModule.settings() through the javax.inject Provider interface,
 * throwing with the message below if that method returns null; create() hands out one shared
 * instance.
 */
package app.di;

import static dagger.internal.Preconditions.checkNotNull;

import javax.inject.Provider;

public final class AppSettingsProvider implements Provider<AppConfig> {

  @Override
  public AppConfig get() {
    return provideSettings();
  }

  public static AppSettingsProvider create() {
    return InstanceHolder.INSTANCE;
  }

  public static AppConfig provideSettings() {
    return checkNotNull(
        AppModule.settings(), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * The holder class builds the shared instance only when create() first touches it, and JVM class
   * initialization makes sure it is built once.
   */
  private static final class InstanceHolder {
    static final AppSettingsProvider INSTANCE = new AppSettingsProvider();
  }
}
