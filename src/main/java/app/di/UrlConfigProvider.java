/*
 * Supplies the AppConfig from AppModule.urlConfig() through the javax.inject Provider interface,
 * throwing with the message below if that method returns null; create() hands out one shared
 * instance.
 */
package app.di;

import static dagger.internal.Preconditions.checkNotNull;

import javax.inject.Provider;

public final class UrlConfigProvider implements Provider<AppConfig> {

  @Override
  public AppConfig get() {
    return provideUrlConfig();
  }

  public static UrlConfigProvider create() {
    return InstanceHolder.INSTANCE;
  }

  public static AppConfig provideUrlConfig() {
    return checkNotNull(
        AppModule.urlConfig(), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * The holder class defers building the shared instance until create() first runs, and class
   * initialization makes sure it is built only once.
   */
  private static final class InstanceHolder {
    static final UrlConfigProvider INSTANCE = new UrlConfigProvider();
  }
}
