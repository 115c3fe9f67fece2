/*
 * Writes location records into the tracking table of a database that is already open, and closes
 * that database when asked. logLocation stamps each row with the current time and adds the other
 * fields only when they are given.
 */
package app.storage;

import android.content.ContentValues;
import android.location.Location;

import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;

import util.DateDiffHelper;

public class LocationTrackingStore {
    /**
     * Owned by this store: close() closes it, and logLocation can't be used after that.
     */
    private final SQLiteDatabase database;

    public LocationTrackingStore(SQLiteDatabase database) {
        this.database = database;
    }

    public void close() {
        database.close();
    }

    public void logLocation(Location location, String type, String surveyid) {
        ContentValues cv = new ContentValues();

        // A null argument leaves its columns out of the ContentValues, so those columns are stored
        // as NULL in the row.
        if (type != null) {
            cv.put("type", type);
        }

        cv.put("time", DateDiffHelper.formatDate(new Date()));

        if (location != null) {
            cv.put("lat", location.getLatitude());
            cv.put("lon", location.getLongitude());
            cv.put("accuracy", location.getAccuracy());
        }

        if (surveyid != null) {
            cv.put("surveyid", surveyid);
        }

        new StringBuilder().append("GT: location loged: ").append(cv.toString());

        // The table name must match the one created in GeoTrackingDatabase.onCreate.
        database.insert("tracking", null, cv);
    }
}
