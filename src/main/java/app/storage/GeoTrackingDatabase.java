/*
 * Keeps an encrypted database of location records for each profile, in one table named tracking
 * that is created on first open. open returns null when the profile has no geo-tracking password.
 * Otherwise it runs App.prepareDatabase, opens the file for writing with that password and wraps
 * it in a LocationTrackingStore. The overridden getWritableDatabase turns to DatabaseMigrator when
 * opening throws and the migrator reports the file can be migrated.
 */
package app.storage;

import android.content.Context;

import com.cylara.mobiaudit.App;
import com.cylara.mobiaudit.dao.Profile;

import migration.DatabaseMigrator;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class GeoTrackingDatabase extends SQLiteOpenHelper{

    public GeoTrackingDatabase(Context context, String profileId) {
        // Profile id "42" maps to file "geo42", and deleteDatabase uses the same mapping.
        super(context, geoDbName(profileId), null, 1);
    }

    public static void deleteDatabase(String profileId) {
        App.getContext().deleteDatabase(geoDbName(profileId));
    }

    private static String geoDbName(String profileId) {
        return "geo" + profileId;
    }

    /**
     * Synchronized on the class, so only one thread opens through here at a time. Each call builds
     * a new helper and a new store, and the caller closes the store.
     */
    public static synchronized LocationTrackingStore open(Context context, Profile p) {
        if (p.getGeoTrackingDBPassword() == null) {
            return null;
        }

        App.prepareDatabase(context);

        GeoTrackingDatabase h = new GeoTrackingDatabase(context, p.getId());

        return new LocationTrackingStore(h.getWritableDatabase(p.getGeoTrackingDBPassword()));
    }

    @Override
    public SQLiteDatabase getWritableDatabase(String password) {
        try {
            return super.getWritableDatabase(password);
        } catch (Exception e) {
            if (!DatabaseMigrator.canMigrate(getDatabaseName())) {
                throw e;
            }

            new StringBuilder().append(getDatabaseName())
                    .append(": Failed to open database normally, attempting migration.");
            return DatabaseMigrator.migrateWritable(getDatabaseName(), password);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Columns have no declared types; LocationTrackingStore fills them by name.
        db.execSQL("CREATE TABLE tracking ( time, type, lat, lon, accuracy, surveyid )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
