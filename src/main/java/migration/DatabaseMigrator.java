/*
 * Opens a SQLCipher database file from the app's database folder with the given password, running
 * cipher_migrate right after the key is set so that a file in an older format is converted before
 * use. The readable and writable entry points differ only in their open flags.
 */
package migration;

import com.cylara.mobiaudit.AppContext;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

import java.io.File;

/** Opens databases written by an older encryption format, upgrading them in place. */
public final class DatabaseMigrator {
    private DatabaseMigrator() {}

    /**
     * Only checks that the file exists; it does not tell whether the file needs migration.
     */
    public static boolean canMigrate(String databaseName) {
        return AppContext.getContext().getDatabasePath(databaseName).exists();
    }

    public static SQLiteDatabase migrateWritable(String databaseName, String password) {
        return migrate(databaseName, password, SQLiteDatabase.OPEN_READWRITE);
    }

    public static SQLiteDatabase migrateReadable(String databaseName, String password) {
        return migrate(databaseName, password, SQLiteDatabase.OPEN_READONLY);
    }

    private static SQLiteDatabase migrate(String databaseName, String password, int flags) {
        File file = AppContext.getContext().getDatabasePath(databaseName);
        return SQLiteDatabase.openDatabase(file.getPath(), password, null, flags,
                new SQLiteDatabaseHook() {
                    @Override
                    public void preKey(SQLiteDatabase database) {
                    }

                    @Override
                    public void postKey(SQLiteDatabase database) {
                        // postKey runs after the key has been applied, which cipher_migrate needs;
                        // preKey has nothing to do.
                        database.rawExecSQL("PRAGMA cipher_migrate;");
                    }
                });
    }
}
