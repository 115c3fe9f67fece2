/*
 * Stand-in for SQLCipher's SQLiteDatabase (test and run class path only): SQLCipher's native
 * library is built for Android and does not load here. Same names and signatures as the members
 * the app calls, over android.database.sqlite; the password is taken and not used.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.CursorWrapper;

import java.io.File;

/**
 * Each method hands its call unchanged to the wrapped framework database, and query results are
 * wrapped in Shim so they carry SQLCipher's cursor type.
 */
public class SQLiteDatabase {
    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
    public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;
    public static final int CREATE_IF_NECESSARY = android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;

    public interface CursorFactory {}

    final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** A query result as SQLCipher's cursor type. */
    static class Shim extends CursorWrapper implements net.sqlcipher.Cursor {
        Shim(android.database.Cursor c) {
            super(c);
        }
    }

    /**
     * Does nothing here, whereas SQLCipher loads its native libraries in this call.
     */
    public static synchronized void loadLibs(Context context) {}

    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags));
    }

    /**
     * The hook is dropped, so its preKey and postKey callbacks never run, unlike SQLCipher, which
     * calls them around keying the database.
     */
    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags, SQLiteDatabaseHook hook) {
        return openDatabase(path, password, factory, flags);
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
        return openOrCreateDatabase(file.getPath(), password, factory);
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory) {
        return openDatabase(path, password, factory, CREATE_IF_NECESSARY);
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public void execSQL(String sql, Object[] args) {
        db.execSQL(sql, args);
    }

    public void rawExecSQL(String sql) {
        db.execSQL(sql);
    }

    public net.sqlcipher.Cursor rawQuery(String sql, String[] args) {
        return new Shim(db.rawQuery(sql, args));
    }

    public net.sqlcipher.Cursor rawQuery(String sql, Object[] args) {
        String[] text = null;
        if (args != null) {
            text = new String[args.length];
            for (int i = 0; i < args.length; i++) {
                text[i] = args[i] == null ? null : String.valueOf(args[i]);
            }
        }
        return rawQuery(sql, text);
    }

    public net.sqlcipher.Cursor query(String table, String[] columns, String selection, String[] args, String groupBy, String having, String orderBy) {
        return new Shim(db.query(table, columns, selection, args, groupBy, having, orderBy));
    }

    public net.sqlcipher.Cursor query(String table, String[] columns, String selection, String[] args, String groupBy, String having, String orderBy, String limit) {
        return new Shim(db.query(table, columns, selection, args, groupBy, having, orderBy, limit));
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        return db.insertOrThrow(table, nullColumnHack, values);
    }

    public long replace(String table, String nullColumnHack, ContentValues values) {
        return db.replace(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String where, String[] args) {
        return db.update(table, values, where, args);
    }

    public int delete(String table, String where, String[] args) {
        return db.delete(table, where, args);
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public boolean inTransaction() {
        return db.inTransaction();
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    public void close() {
        db.close();
    }
}
