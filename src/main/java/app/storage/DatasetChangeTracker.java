/*
 * Reads and clears the local edits of one raw dataset table for sync. getChanges builds the patch
 * from rows with a status, getChangesHash digests that same patch, and clearChanges runs once the
 * server has it, deleting rows marked deleted and turning the rest back into unedited rows.
 * RawDataSetHelper sets the statuses and fills the ___DM___ columns read here.
 */
package app.storage;

import android.database.Cursor;

import com.cylara.mobiaudit.dao.Resource;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The edits made on the device to a raw dataset's table: rows whose mobiauditDatasetStatus is
 * "inserted", "updated" or "deleted". The ___DM___ companion columns keep each row's values as the
 * server last sent them.
 */
public class DatasetChangeTracker {
    /**
     * Status values shared with RawDataSetHelper; unedited rows have a NULL status.
     */
    public static final String INSERTED = "inserted";
    public static final String UPDATED = "updated";
    public static final String DELETED = "deleted";

    private final RawDatasetDatabase database;

    public DatasetChangeTracker(RawDatasetDatabase database) {
        this.database = database;
    }

    /**
     * Tables are named by the resource guid, quoted as an identifier.
     */
    private static String table(Resource resource) {
        return RawDatasetDatabase.quoteIdentifier(resource.getGuid());
    }

    /**
     * The edits as a JSON patch, [{"op":status,"row":{..},"orig":{..}}], or null when there are
     * none.
     */
    public String getChanges(Resource resource) throws JSONException {
        SQLiteDatabase db = database.openWritable();
        // A dataset never stored on the device has no table and so no edits.
        if (!RawDatasetDatabase.tableExists(db, resource.getGuid())) {
            return null;
        }
        JSONArray patch = new JSONArray();
        // Only rows with a status are read; each column comes back as text or JSON null.
        Cursor c = db.rawQuery("SELECT * FROM " + table(resource) + " WHERE mobiauditDatasetStatus IS NOT NULL", null);
        try {
            while (c.moveToNext()) {
                JSONObject row = new JSONObject();
                JSONObject orig = new JSONObject();
                String status = null;
                for (int i = 0; i < c.getColumnCount(); i++) {
                    String name = c.getColumnName(i);
                    if (name.equals("mobiauditDatasetStatus")) {
                        status = c.getString(i);
                    } else if (name.startsWith("___DM___")) {
                        // substring(8) strips the eight-character ___DM___ prefix, so
                        // ___DM___Price lands in orig as Price, beside the current Price in row.
                        orig.put(name.substring(8), c.isNull(i) ? JSONObject.NULL : c.getString(i));
                    } else {
                        row.put(name, c.isNull(i) ? JSONObject.NULL : c.getString(i));
                    }
                }
                // The status column stays out of row and orig and becomes op.
                patch.put(new JSONObject().put("op", status).put("row", row).put("orig", orig));
            }
        } finally {
            c.close();
        }
        // An empty patch is reported as null, not as [].
        return patch.length() == 0 ? null : patch.toString();
    }

    /** The SHA-1 of the patch, hex. */
    public String getChangesHash(Resource resource) throws JSONException {
        String patch = getChanges(resource);
        try {
            // With no edits the digest of empty text is returned, never null.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest((patch == null ? "" : patch).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Two lowercase hex digits per byte, so the 20-byte digest gives 40 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must provide SHA-1, so this is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /** The server has the edits: deleted rows go, the others become the server's values. */
    public void clearChanges(Resource resource) {
        SQLiteDatabase db = database.openWritable();
        // Deleted rows go first, so the UPDATE below resets only rows that stay.
        db.execSQL("DELETE FROM " + table(resource) + " WHERE mobiauditDatasetStatus = ?", new Object[] {DELETED});
        StringBuilder set = new StringBuilder("mobiauditDatasetStatus = NULL");
        // LIMIT 0 returns no rows; the query only supplies the column names.
        Cursor c = db.rawQuery("SELECT * FROM " + table(resource) + " LIMIT 0", null);
        for (String name : c.getColumnNames()) {
            if (name.startsWith("___DM___")) {
                // Example: column ___DM___Price adds , "___DM___Price" = "Price", copying the
                // current value over the kept one.
                set.append(", \"").append(name).append("\" = \"").append(name.substring(8)).append('"');
            }
        }
        c.close();
        // Clearing the status makes the rows unedited again; rows already NULL are left alone.
        db.execSQL("UPDATE " + table(resource) + " SET " + set + " WHERE mobiauditDatasetStatus IS NOT NULL");
    }
}
