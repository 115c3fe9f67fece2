package app.ui;

/** Marks a page of the main screen that shows loaded data. */
public interface Loadable {
}
