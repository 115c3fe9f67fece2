package app.ui;

/**
 * A page of the main screen: its title and its page id. Pages give the id under one of three
 * names; each name answers through the next.
 */
public interface PageTab {
    String getTitle();

    default int getScreenId() {
        return getPageId();
    }

    default int getPageId() {
        return getFragmentId();
    }

    default int getFragmentId() {
        return getScreenId();
    }
}
