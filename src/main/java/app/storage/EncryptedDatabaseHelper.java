/*
 * Opens and manages an encrypted SQLCipher database, and offers static helpers that build CREATE
 * TABLE, DROP TABLE and INSERT statements as SQL strings with quoted identifiers and string
 * values. The database file name is the given name plus a fixed suffix. Each open call first runs
 * App.prepareDatabase, then asks the base helper for the database using the password of the
 * profile looked up by the same name. If that throws and DatabaseMigrator reports the file can be
 * migrated, the migrator's database is returned instead. The schema version stays at 1 and the
 * create, upgrade and downgrade hooks are empty, so tables come only from the static helpers.
 */
package app.storage;

import android.content.Context;
import android.database.Cursor;

import com.cylara.mobiaudit.App;
import com.cylara.mobiaudit.model.ProfileStore;

import java.util.ArrayList;

import migration.DatabaseMigrator;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;

public class EncryptedDatabaseHelper extends SQLiteOpenHelper{

    /**
     * Key of the profile whose password opens the file, and also the base of the file name.
     */
    private final String dbName;

    public EncryptedDatabaseHelper(Context context, String dbName) {
        // Example: name "p1" opens file "p1reldata", with the default cursor factory and schema
        // version 1.
        super(context, dbFileName(dbName), null, 1);

        this.dbName = dbName;
    }

    /**
     * Columns are given without types, so each is created with no declared type. Columns ["a","b"]
     * on table t give CREATE TABLE "t" ( "a" ,"b" ). An empty list gives a table with no columns,
     * which SQLite rejects.
     */
    public static void createTable(SQLiteDatabase db, String name, ArrayList<String> columns) {

        String tableSQL = "CREATE TABLE " + quoteIdentifier(name) + " ( ";

        int length = columns.size();

        for (int i = 0; i < length; i++) {
            if (i > 0) {
                tableSQL += " ,";
            }

            String columnName = columns.get(i);

            tableSQL += quoteIdentifier(columnName);
        }

        tableSQL += " )";

        db.execSQL(tableSQL);
    }

    public static void deleteDatabase(String dbName) {
        // Uses the same name-to-file mapping as the constructor, so it deletes the file that the
        // helper opens.
        App.getContext().deleteDatabase(dbFileName(dbName));
    }

    public static void dropTable(SQLiteDatabase db, String name) {
        String tableSQL = "DROP TABLE " + quoteIdentifier(name);

        db.execSQL(tableSQL);
    }

    private static String dbFileName(String dbName) {
        return dbName + "reldata";
    }

    /**
     * Read anew on each open from the profile stored under dbName, not kept in a field.
     */
    private String getPassword() {
        return ProfileStore.getInstance().getProfile(dbName).getDbPassResources();
    }

    /**
     * Wraps the name in double quotes and doubles any inner double quote, so a"b becomes "a""b"
     * and the quote is read as part of the name.
     */
    private static String quoteIdentifier(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    private void initCipher() {
        App.prepareDatabase(
                App.getContext());
    }

    /**
     * Values are given by position with no column list, so the row needs one cell per table
     * column, in table order. String cells are quoted. Any other cell, such as a number, a boolean
     * or JSONObject.NULL, is appended in its toString form. Row ["it's",3] on table t gives INSERT
     * INTO "t" VALUES ('it''s',3 ).
     */
    public static void insertRow(SQLiteDatabase db, String tableName, JSONArray row) throws JSONException {
        String tableSQL = "INSERT INTO " + quoteIdentifier(tableName) + " VALUES (";

        int length = row.length();

        for (int i = 0; i < length; i++) {
            if (i > 0) {
                tableSQL += ",";
            }

            Object cell = row.get(i);

            if (cell instanceof String) {
                tableSQL += quoteValue((String)cell);
            } else {
                tableSQL += cell;
            }
        }

        tableSQL += " )";

        db.execSQL(tableSQL);
    }

    /**
     * Doubles single quotes inside the value, so it's becomes 'it''s'.
     */
    private static String quoteValue(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    public static boolean tableExists(SQLiteDatabase db, String name) {
        Cursor c = db.rawQuery("SELECT * FROM sqlite_master WHERE name=?", new String[] {name, });

        // sqlite_master lists tables, indexes, views and triggers alike. The result is true only
        // when exactly one entry has this name.
        boolean exists = c.getCount() == 1;

        c.close();

        return exists;
    }

    public SQLiteDatabase openReadable() {
        initCipher();

                    try {
                        return super.getReadableDatabase(getPassword());
                    } catch (Exception e) {
                        // Opening failed; fall back to migration only if the database can be migrated
                        if (!DatabaseMigrator.canMigrate(getDatabaseName())) {
                            // Rethrows the original exception when the file cannot be migrated.
                            throw e;
                        }

                        new StringBuilder().append(getDatabaseName())
                                .append(": Failed to open database normally, attempting migration.");
                        // The password is read from the profile again and handed to the migrator,
                        // which returns a database in place of the failed open.
                        return DatabaseMigrator.migrateReadable(getDatabaseName(), getPassword());
                    }
    }

    public SQLiteDatabase openWritable() {
        initCipher();

        try {
            return super.getWritableDatabase(getPassword());
        } catch (Exception e) {
            if (!DatabaseMigrator.canMigrate(getDatabaseName())) {
                throw e;
            }

            new StringBuilder().append(getDatabaseName())
                    .append(": Failed to open database normally, attempting migration.");
            // Same fallback as openReadable, but it asks the migrator for a writable database.
            return DatabaseMigrator.migrateWritable(getDatabaseName(), getPassword());
        }
    }

    /**
     * With version 1 and empty hooks, a new file opens with no tables until createTable runs.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
