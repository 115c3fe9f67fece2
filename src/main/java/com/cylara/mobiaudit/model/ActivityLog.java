/*
 * Appends tab-separated event lines (local time, survey id, code, text) to a per-profile file in
 * the app's logs folder, or to app.log when the profile id is null. Writes, reads and deletes are
 * synchronized on the class, so lines from different threads do not interleave. The daily upload
 * reads a log through getDailyLog, and clearDailyLog then records today's date and deletes the
 * file, so the next log starts empty.
 */
package com.cylara.mobiaudit.model;

import android.content.Context;

import com.cylara.mobiaudit.AppContext;

import u3.FileStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The activity log: one line per event (time, survey, code, text) in a file per profile under
 * logs/, and app-wide events in logs/app.log. Sync uploads a profile's log once a day.
 */
public final class ActivityLog {
    private ActivityLog() {}

    static File logFile(String profileId) {
        File dir = new File(AppContext.getContext().getFilesDir(), "logs");
        // The folder is created on every call, so a removed folder comes back before the next
        // write.
        dir.mkdirs();
        return new File(dir, (profileId == null ? "app" : profileId) + ".log");
    }

    public static synchronized void log(String profileId, String surveyId, String code, String text) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        // The file is opened in append mode and closed after one line; a failed write drops that
        // line silently.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(logFile(profileId), true), StandardCharsets.UTF_8)) {
            w.write(time + "\t" + surveyId + "\t" + code + "\t" + text + "\n");
        } catch (IOException e) {
            // the log is best effort
        }
    }

    public static void log(String code, String text) {
        log(null, "", code, text);
    }

    /** The profile's log, or null when it is empty. */
    public static synchronized String getLog(String profileId) {
        String text = FileStorage.readText(logFile(profileId).getPath());
        return text == null || text.isEmpty() ? null : text;
    }

    public static synchronized void clearLog(String profileId) {
        logFile(profileId).delete();
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /** The profile's log when it was not uploaded today yet, else null. */
    public static String getDailyLog(String profileId) {
        String last = AppContext.getContext().getSharedPreferences("activity_log", Context.MODE_PRIVATE)
                .getString(profileId, "");
        // The preference under the profile id holds the last upload day, and a match with today
        // gives null. A profile never uploaded reads as "" and so always returns its log.
        return today().equals(last) ? null : getLog(profileId);
    }

    /** The daily upload is done: the log starts again. */
    public static void clearDailyLog(String profileId) {
        AppContext.getContext().getSharedPreferences("activity_log", Context.MODE_PRIVATE).edit()
                .putString(profileId, today()).apply();
        clearLog(profileId);
    }
}
