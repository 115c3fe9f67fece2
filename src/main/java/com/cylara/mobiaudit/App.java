/*
 * Static helpers: the app context from AppContext, and loading SQLCipher's native libraries, which
 * must happen before any encrypted database is opened.
 */
package com.cylara.mobiaudit;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;

/** Set-up shared by the app's encrypted databases. */
public final class App {
    private App() {}

    public static Context getContext() {
        return AppContext.getContext();
    }

    /** Loads the encrypted database engine before a database is opened. */
    public static void prepareDatabase(Context context) {
        SQLiteDatabase.loadLibs(context);
    }
}
