/*
 * Opens and manages an encrypted database of raw dataset tables for each profile, and builds the
 * SQL that creates, drops and fills those tables. Each table created here holds the declared
 * columns, one companion column with the ___DM___ prefix for every column except RecordID, and a
 * status column at the end. Opening runs App.prepareDatabase, then the base helper with the
 * profile's password, then DatabaseMigrator if opening throws and migration applies. At schema
 * version 2, the upgrade from 1 adds the status column to each existing table and fills it from
 * that table's status column.
 */
package app.storage;

import android.content.Context;
import android.database.Cursor;

import com.cylara.mobiaudit.App;
import com.cylara.mobiaudit.model.ProfileStore;
import com.cylara.mobiaudit.sql.RawDataSetColumn;

import java.util.ArrayList;

import migration.DatabaseMigrator;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;

import util.HtmlText;

public class RawDatasetDatabase extends SQLiteOpenHelper {

    /**
     * Example: Price becomes ___DM___Price.
     */
    public static String withDmPrefix(String name) {
        return "___DM___" + name;
    }

    /** Every column but RecordID has a companion column. */
    static boolean hasDmColumn(String name) {
        return !"RecordID".equals(name);
    }

    private final String dbName;

    public RawDatasetDatabase(Context context, String dbName) {
        // Version 2 makes a file still at version 1 run onUpgrade when it is opened.
        super(context, rawDatasetDbName(dbName), null, 2);

        this.dbName = dbName;
    }

    public static void createTable(SQLiteDatabase db, String name, ArrayList<RawDataSetColumn> columns) {
        String tableSQL = "CREATE TABLE " + quoteIdentifier(name) + " ( ";

        int length = columns.size();

        for (int i = 0; i < length; i++) {
            if (i != 0) {
                tableSQL += " ,";
            }

            RawDataSetColumn column = columns.get(i);
            String columnName = column.getName();

            // Each column is declared as its quoted name followed by its type text as given.
            // Columns RecordID INTEGER and Price REAL on table t start the statement as CREATE
            // TABLE "t" ( "RecordID" INTEGER ,"Price" REAL, then the companion "___DM___Price"
            // follows.
            tableSQL += quoteIdentifier(columnName) + " " + column.getType();
        }

        int size = columns.size();

        // Every column but RecordID also gets a prefixed companion column
        for (int i = 0; i < size; i++) {
            if (hasDmColumn(columns.get(i).getName())) {
                tableSQL += " ," + quoteDmIdentifier(columns.get(i).getName());
            }
        }
        
        // The status column has no type and always comes last; onUpgrade adds the same column to
        // tables made at version 1.
        tableSQL += ",mobiauditDatasetStatus)";

        db.execSQL(tableSQL);
    }

    public static void deleteDatabase(String dbName) {
        App.getContext().deleteDatabase(rawDatasetDbName(dbName));
    }

    public static void dropTable(SQLiteDatabase db, String name) {
        String tableSQL = "DROP TABLE " + quoteIdentifier(name);

        db.execSQL(tableSQL);
    }


    private static String rawDatasetDbName(String dbName) {
        return dbName + "rawDatasets";
    }

    private String getPassword() {
        return ProfileStore.getInstance().getProfile(dbName).getDbPassResources();
    }

    /**
     * Inner quotes are doubled before the prefix is added. The prefix holds no quotes, so Price
     * becomes "___DM___Price".
     */
    static String quoteDmIdentifier(String identifier) {
        return "\"" + withDmPrefix(identifier.replace("\"", "\"\"")) + "\"";
    }

    static String quoteIdentifier(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    private void initCipher() {
        App.prepareDatabase(
                App.getContext());
    }

    /**
     * The column list comes only from columns, so companion and status columns are left NULL. The
     * row needs one cell per listed column, in the same order. Cells are written as in
     * EncryptedDatabaseHelper.insertRow.
     */
    public static void insertRow(SQLiteDatabase db, String tableName, ArrayList<RawDataSetColumn> columns, JSONArray row) throws JSONException {
        String tableSQL = "INSERT INTO " + quoteIdentifier(tableName) + " ( ";

        int length = columns.size();

        for (int i = 0; i < length; i++) {
            if (i != 0) {
                tableSQL += " ,";
            }

            tableSQL += quoteIdentifier(columns.get(i).getName());
        }

        tableSQL += " ) VALUES (";

        // length is reused for the row cells; a row with a different count from columns gives a
        // statement SQLite rejects.
        length = row.length();

        for (int i = 0; i < length; i++) {
            if (i > 0) {
                tableSQL += ",";
            }

            Object cell = row.get(i);

            if (cell instanceof String) {
                tableSQL += quoteValue((String) cell);
            } else {
                tableSQL += cell;
            }
        }

        tableSQL += " )";

        db.execSQL(tableSQL);
    }

    private String escapeQuotes(String name) {
        return name.replace("\"", "\"\"");
    }

    private static String quoteValue(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    public static boolean tableExists(SQLiteDatabase db, String name) {
        Cursor c = db.rawQuery("SELECT * FROM sqlite_master WHERE name=?", new String[]{name,});

        // True only when exactly one sqlite_master entry of any kind, whether table or index, has
        // this name.
        boolean exists = c.getCount() == 1;

        c.close();

        return exists;
    }

    public SQLiteDatabase openReadable() {
        initCipher();

        try {
            return super.getReadableDatabase(getPassword());
        } catch (Exception e) {
            // As in the other helpers, the original exception is rethrown when the file cannot be
            // migrated.
            if (!DatabaseMigrator.canMigrate(getDatabaseName())) {
                throw e;
            }

            new StringBuilder().append(getDatabaseName())
                    .append(": Failed to open database normally, attempting migration.");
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
            return DatabaseMigrator.migrateWritable(getDatabaseName(), getPassword());
        }
    }

    /**
     * Empty, so a new file has no tables until createTable runs. onUpgrade therefore only meets
     * tables that existed at version 1.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the step from 1 to 2 is handled; any other pair of versions leaves the schema as it
        // is.
        if (oldVersion == 1 && newVersion == 2) {
            ArrayList<String> tableNames = new ArrayList<>();

            // Names are collected and the cursor is closed before any ALTER runs, so the schema is
            // not changed while it is being read.
            Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);

            if (c.moveToFirst()) {
                do {
                    // The helper's own android_metadata table holds no dataset.
                    if (!"android_metadata".equals(c.getString(0))) {
                        tableNames.add(c.getString(0));
                    }
                } while (c.moveToNext());
            }

            c.close();

            // One transaction covers every table. If any statement throws,
            // setTransactionSuccessful is skipped and all tables keep their old layout.
            db.beginTransaction();

            try {
                for (String tableName : tableNames) {
                    db.rawExecSQL(
                            "ALTER TABLE " + HtmlText.quote(escapeQuotes(tableName)) + " ADD COLUMN " +
                                    "mobiauditDatasetStatus");

                    // Copies the existing status value into the new column. Every dataset table
                    // must have a status column, or this statement throws.
                    db.rawExecSQL(
                            "UPDATE " + HtmlText.quote(escapeQuotes(tableName)) + " SET mobiauditDatasetStatus=" +
                                    "status");
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }
}
