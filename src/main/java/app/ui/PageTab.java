/*
 * Contract for a main-screen page to expose its title and its numeric page id.
 */
package app.ui;

/** A page of the main screen: its title and its page id. */
public interface PageTab {
    String getTitle();

    int getPageId();
}
