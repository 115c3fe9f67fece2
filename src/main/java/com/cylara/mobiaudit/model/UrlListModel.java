/*
 * Loads the server_urls string array into name and URL pairs, once on first use and again on each
 * reload call.
 */
package com.cylara.mobiaudit.model;

import com.cylara.mobiaudit.AppContext;
import com.cylara.mobiaudit.R;
import com.cylara.mobiaudit.dao.URLListItem;

import java.util.ArrayList;
import java.util.Collection;

/** The known server URLs, from the server_urls array ("name|url" each). */
public class UrlListModel {
    private static UrlListModel instance;

    private final ArrayList<URLListItem> urls = new ArrayList<>();

    public static synchronized UrlListModel getInstance() {
        if (instance == null) {
            instance = new UrlListModel();
            instance.reload();
        }
        return instance;
    }

    public synchronized void reload() {
        urls.clear();
        for (String entry : AppContext.getContext().getResources().getStringArray(R.array.server_urls)) {
            // split takes a regex, which is why the bar is escaped. An entry without a bar throws
            // ArrayIndexOutOfBoundsException, and any parts after the second are dropped.
            String[] parts = entry.split("\\|");
            urls.add(new URLListItem(parts[0], parts[1]));
        }
    }

    public boolean hasMultiple() {
        return urls.size() > 1;
    }

    public Collection<URLListItem> getUrls() {
        // Returns the live list, not a copy.
        return urls;
    }
}
