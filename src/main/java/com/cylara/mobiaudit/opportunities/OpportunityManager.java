/*
 * Fetches opportunities for each active profile on one background thread and stores each profile's
 * rows. On the main thread it merges them into one list, sorted by distance, that the pages read.
 * Logos go through the same thread: each URL is downloaded at most once into the images folder and
 * read back from there. All listener calls are posted to the main looper. The single listener
 * hears of each profile as it loads, once more when the whole load ends, and of each logo by its
 * URL.
 */
package com.cylara.mobiaudit.opportunities;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.SurveyFileStore;
import com.cylara.mobiaudit.opportunities.dao.MailboxRow;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.sync.ServerApi;
import u3.FileStorage;

/** The opportunities (survey jobs open for application) near the user, by profile, with their logos. */
public class OpportunityManager {
    private static final OpportunityManager INSTANCE = new OpportunityManager();

    /** Hears when opportunities or their logos arrive. */
    public interface OpportunityListener {
        /** The opportunities (url null) or the logo of that url arrived, or failed to. */
        default void onDataChanged(String url, Boolean isOk) {}

        default void onProfileSelected(Profile profile) {}

        default void onMessageReceived(String message) {}

        /** The opportunities of this profile were loaded. */
        default void onProfileUpdate(Profile profile) {}

        default void onTextChanged(String text) {}

        default void onValueChanged(String key, Boolean value) {}
    }

    /**
     * Holds the rows of each profile's last successful load, by profile id; refill merges them.
     */
    private final HashMap<String, ArrayList<MailboxRow>> byProfile = new HashMap<>();
    /** The list the pages show; it is refilled in place on the main thread. */
    private final ArrayList<MailboxRow> opportunities = new ArrayList<>();
    /**
     * URLs already requested. They are never removed, so a logo whose download failed is not asked
     * for again.
     */
    private final HashSet<String> logosRequested = new HashSet<>();
    /**
     * A single thread, so loads and logo downloads run one at a time in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private OpportunityListener listener;
    /**
     * Counts loads that are queued or running. It is raised before queuing, so isLoading is true
     * at once.
     */
    private int loading;

    public static OpportunityManager getInstance() {
        return INSTANCE;
    }

    /** The name the server knows the profile's user by in its dataset and opportunity calls. */
    public String getIdentityAlias(Profile profile) {
        return profile.getUsername();
    }

    public void setListener(OpportunityListener listener) {
        this.listener = listener;
    }

    private void tell(String url, boolean ok) {
        main.post(() -> {
            if (listener != null) {
                listener.onDataChanged(url, ok);
            }
        });
    }

    public synchronized boolean isLoading() {
        return loading > 0;
    }

    /** Loads, for each active profile, the opportunities near the point; the listener hears when they are in. */
    public void loadOpportunities(final LatLng near) {
        synchronized (this) {
            loading++;
        }
        worker.execute(() -> {
            boolean ok = true;
            for (Profile p : ProfileManager.getInstance().getProfiles()) {
                String json = ServerApi.getOpportunities(p, near.latitude, near.longitude);
                // No answer or a JSON null marks the whole load as failed, and that profile keeps
                // the rows of its previous load.
                MailboxRow[] rows = json == null ? null : new Gson().fromJson(json, MailboxRow[].class);
                if (rows == null) {
                    ok = false;
                    continue;
                }
                for (MailboxRow row : rows) {
                    row.setProfile(p);
                }
                synchronized (this) {
                    byProfile.put(p.getId(), new ArrayList<>(Arrays.asList(rows)));
                }
                // The list is merged per profile, so it grows as each profile answers rather than
                // after all of them.
                main.post(() -> {
                    refill();
                    if (listener != null) {
                        listener.onProfileUpdate(p);
                    }
                });
            }
            synchronized (this) {
                loading--;
            }
            // ok is false if any profile failed. The null url tells the listener that a load has
            // ended, as opposed to a logo arriving.
            tell(null, ok);
        });
    }

    private synchronized void refill() {
        opportunities.clear();
        for (ArrayList<MailboxRow> rows : byProfile.values()) {
            opportunities.addAll(rows);
        }
        // Nearest first, with rows that have no distance last; distances 2.0, null and 0.5 sort to
        // 0.5, 2.0, null.
        opportunities.sort(Comparator.comparing(MailboxRow::getDistanceInMilesDouble, Comparator.nullsLast(Comparator.naturalOrder())));
    }

    /** The loaded opportunities of all active profiles, nearest first. */
    public ArrayList<MailboxRow> getOpportunities() {
        return opportunities;
    }

    private static String logoUrl(MailboxRow row) {
        String url = row.getLocationLogo().trim();
        // A logo path without an http or https scheme is appended as it is to the profile's server
        // URL, with no separator added.
        return url.startsWith("http://") || url.startsWith("https://") ? url : row.getProfile().getUrl() + url;
    }

    private static File logoFile(MailboxRow row) {
        return new File(FileStorage.getImagesDir(), SurveyFileStore.getFileNameForUrl(logoUrl(row)));
    }

    /** The row's logo when it has been downloaded, else null. */
    public Drawable getLogo(MailboxRow row) {
        File file = logoFile(row);
        // Null until the file exists, so callers call requestLogo and redraw when onDataChanged
        // arrives for that URL.
        return file.exists() ? Drawable.createFromPath(file.getPath()) : null;
    }

    /** Downloads the row's logo once; the listener hears when it is in. */
    public synchronized void requestLogo(final MailboxRow row) {
        final String url = logoUrl(row);
        if (!logosRequested.add(url)) {
            return;
        }
        // The download's result reaches the listener together with the URL, so the listener can
        // match it to its rows.
        worker.execute(() -> tell(url, ServerApi.requestFile(row.getProfile(), url).saveTo(logoFile(row).getName())));
    }

    /** Drops the opportunities of a removed or deactivated profile. */
    public synchronized void removeForProfile(String profileId) {
        byProfile.remove(profileId);
        // Refilled on the main thread like the loads, so the list the pages read changes only
        // there.
        main.post(this::refill);
    }
}
