/*
 * Reads and edits the raw dataset tables of one profile for the survey page. Every public method
 * builds its WHERE clause with where, which hides rows marked deleted and turns an optional filter
 * into SQL with placeholders, bound later through strings. Edits go through values, which accepts
 * only known columns, and keepDownloadedValues, which saves a downloaded row's values before its
 * first change; insert, update and delete set the status that DatasetChangeTracker reads. The
 * database is opened lazily on first use.
 */
package app.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.cylara.mobiaudit.AppContext;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.sql.RawDataSetColumn;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The survey page's reads and edits of a profile's raw datasets. Filters are JSON syntax trees
 * of JavaScript conditions (ExpressionToSqlConverter); values always go in as parameters. Edits are
 * marked for DatasetChangeTracker, and deleted rows are hidden until sync.
 */
public class RawDataSetHelper {
    private static final String STATUS = "mobiauditDatasetStatus";
    private final String profileId;

    public RawDataSetHelper(String profileId) {
        this.profileId = profileId;
    }

    private RawDatasetDatabase database;

    /** The profile's dataset database, opened once for this helper. */
    private synchronized SQLiteDatabase db() {
        if (database == null) {
            database = new RawDatasetDatabase(AppContext.getContext(), profileId);
        }
        return database.openWritable();
    }

    /**
     * Names match regardless of case, so "price" passes for a column named Price.
     */
    private static boolean isColumn(Resource r, String name) {
        for (RawDataSetColumn c : r.getColumns()) {
            if (c.getName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /** The condition for the filter (null or "" for all rows), its values added to args. */
    private static String where(Resource r, String filter, List<Object> args) {
        // IS NOT keeps rows with a NULL status, which != would drop, since comparing with NULL is
        // never true.
        String sql = STATUS + " IS NOT '" + DatasetChangeTracker.DELETED + "'";
        if (filter == null || filter.trim().isEmpty()) {
            return sql;
        }
        ExpressionToSqlConverter converter = new ExpressionToSqlConverter();
        converter.setColumns(r.getColumns());
        converter.setParameterized(true);
        // The converter's parameters follow its placeholders in order; appending them to args
        // keeps them aligned with any values already there.
        String condition = converter.convert(filter);
        args.addAll(converter.getParameters());
        return sql + " AND (" + condition + ")";
    }

    private static String[] strings(List<Object> args) {
        String[] out = new String[args.size()];
        for (int i = 0; i < out.length; i++) {
            Object o = args.get(i);
            // Whole Doubles bind without a fraction, e.g. 3.0 as "3" while 2.5 stays "2.5"; other
            // values use String.valueOf.
            out[i] = o instanceof Double && (Double) o == Math.rint((Double) o) ? String.valueOf(((Double) o).longValue()) : String.valueOf(o);
        }
        return out;
    }

    private static ContentValues values(Resource r, JSONObject row) throws JSONException {
        ContentValues cv = new ContentValues();
        for (Iterator<String> it = row.keys(); it.hasNext(); ) {
            String key = it.next();
            // An unknown key fails before anything is written for that row.
            if (!isColumn(r, key)) {
                throw new IllegalArgumentException("No such column: " + key);
            }
            // JSON null becomes SQL NULL; anything else is stored as text, a nested object or
            // array as its JSON.
            cv.put(key, row.isNull(key) ? null : row.get(key).toString());
        }
        return cv;
    }

    /** Inserts one row (a JSON object) or several (a JSON array of objects). */
    public void insert(Resource r, String json) throws JSONException {
        // Only a leading [ after trimming selects array parsing; anything else must be one object.
        Object parsed = json.trim().startsWith("[") ? new JSONArray(json) : new JSONObject(json);
        JSONArray rows = parsed instanceof JSONArray ? (JSONArray) parsed : new JSONArray().put(parsed);
        SQLiteDatabase db = db();
        for (int i = 0; i < rows.length(); i++) {
            ContentValues cv = values(r, rows.getJSONObject(i));
            // New rows are marked inserted so the patch sends them; nothing is kept in their
            // ___DM___ columns.
            cv.put(STATUS, DatasetChangeTracker.INSERTED);
            db.insertOrThrow(RawDatasetDatabase.quoteIdentifier(r.getGuid()), null, cv);
        }
    }

    /** The rows that pass the filter, sorted by "column [asc|desc]" when sort is given. */
    public List<HashMap<String, Object>> select(Resource r, String filter, String sort) {
        List<Object> args = new ArrayList<>();
        String sql = "SELECT * FROM " + RawDatasetDatabase.quoteIdentifier(r.getGuid()) + " WHERE " + where(r, filter, args);
        if (sort != null && !sort.trim().isEmpty()) {
            // Example: "Name desc" splits into Name and desc and orders by the quoted Name then
            // DESC; "Name up" or three words are refused.
            String[] parts = sort.trim().split("\\s+");
            if (!isColumn(r, parts[0]) || parts.length > 2
                    || (parts.length == 2 && !parts[1].matches("(?i)asc|desc"))) {
                throw new IllegalArgumentException("Invalid sort: " + sort);
            }
            sql += " ORDER BY " + RawDatasetDatabase.quoteIdentifier(parts[0]) + (parts.length == 2 ? " " + parts[1].toUpperCase(Locale.US) : "");
        }
        List<HashMap<String, Object>> rows = new ArrayList<>();
        Cursor c = db().rawQuery(sql, strings(args));
        try {
            while (c.moveToNext()) {
                HashMap<String, Object> row = new HashMap<>();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    String name = c.getColumnName(i);
                    // The status and ___DM___ bookkeeping columns are hidden from callers; values
                    // come back as text or null.
                    if (!name.startsWith("___DM___") && !name.equals(STATUS)) {
                        row.put(name, c.isNull(i) ? null : c.getString(i));
                    }
                }
                rows.add(row);
            }
        } finally {
            c.close();
        }
        return rows;
    }

    /** Sets the values of a JSON object on the rows that pass the filter; answers how many. */
    public Integer update(Resource r, String json, String filter) throws JSONException {
        List<Object> args = new ArrayList<>();
        // Order matters: old values are copied and the status set only on rows still unedited,
        // both before the new values are written.
        String condition = where(r, filter, args);
        ContentValues cv = values(r, new JSONObject(json));
        SQLiteDatabase db = db();
        // Must run before the status UPDATE, which would otherwise leave no NULL-status rows for
        // it to copy.
        keepDownloadedValues(db, r, condition, args);
        // Rows already inserted or updated keep their status; the status placeholder comes first
        // in the SQL, hence prepend.
        db.execSQL("UPDATE " + RawDatasetDatabase.quoteIdentifier(r.getGuid()) + " SET " + STATUS + " = ? WHERE " + STATUS
                + " IS NULL AND (" + condition + ")",
                prepend(DatasetChangeTracker.UPDATED, args));
        // The count covers every matching row not marked deleted, whether edited before or not.
        return db.update(RawDatasetDatabase.quoteIdentifier(r.getGuid()), cv, condition, strings(args));
    }

    /** Deletes the rows that pass the filter; answers how many. */
    public Integer delete(Resource r, String filter) {
        List<Object> args = new ArrayList<>();
        String condition = where(r, filter, args);
        SQLiteDatabase db = db();
        // Rows created on the device are removed outright, as the server never had them; n counts
        // them.
        int n = db.delete(RawDatasetDatabase.quoteIdentifier(r.getGuid()),
                STATUS + " = '" + DatasetChangeTracker.INSERTED + "' AND (" + condition + ")", strings(args));
        // The remaining matches keep their server values and are marked deleted; where excludes
        // rows already deleted, so none count twice. E.g. two inserted and three downloaded
        // matches answer 5.
        keepDownloadedValues(db, r, condition, args);
        ContentValues cv = new ContentValues();
        cv.put(STATUS, DatasetChangeTracker.DELETED);
        return n + db.update(RawDatasetDatabase.quoteIdentifier(r.getGuid()), cv, condition, strings(args));
    }

    /** Before downloaded rows first change, their values are kept in the ___DM___ columns for the patch (RecordID has none). */
    private static void keepDownloadedValues(SQLiteDatabase db, Resource r, String condition, List<Object> args) {
        // Only columns with a ___DM___ companion are copied, each kept column set to its current
        // value.
        StringBuilder set = new StringBuilder();
        for (RawDataSetColumn c : r.getColumns()) {
            if (RawDatasetDatabase.hasDmColumn(c.getName())) {
                set.append(set.length() > 0 ? ", " : "").append(RawDatasetDatabase.quoteDmIdentifier(c.getName()))
                        .append(" = ").append(RawDatasetDatabase.quoteIdentifier(c.getName()));
            }
        }
        // Limiting to a NULL status keeps the first downloaded values when a row changes again.
        db.execSQL("UPDATE " + RawDatasetDatabase.quoteIdentifier(r.getGuid()) + " SET " + set + " WHERE " + STATUS + " IS NULL AND (" + condition + ")",
                args.toArray());
    }

    private static Object[] prepend(Object first, List<Object> args) {
        List<Object> all = new ArrayList<>();
        all.add(first);
        all.addAll(args);
        return all.toArray();
    }

    /** Writes rows of test data into a table of that name; answers the milliseconds it took. */
    public long testInsert(String tableName, int rows) {
        long start = System.currentTimeMillis();
        SQLiteDatabase db = db();
        // Untyped columns, created only if absent; the elapsed time includes this step.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + RawDatasetDatabase.quoteIdentifier(tableName) + " (n, text)");
        // One transaction, so the rows commit together and an exception rolls them all back.
        db.beginTransaction();
        try {
            for (int i = 0; i < rows; i++) {
                db.execSQL("INSERT INTO " + RawDatasetDatabase.quoteIdentifier(tableName) + " VALUES (?, ?)", new Object[] {i, "row " + i});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return System.currentTimeMillis() - start;
    }
}
