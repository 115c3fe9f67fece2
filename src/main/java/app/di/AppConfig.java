package app.di;

/** A configuration object that the app's providers hand out. */
public interface AppConfig {
}
