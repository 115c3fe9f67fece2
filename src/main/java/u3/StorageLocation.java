/*
 * Picks the folder for recordings: the app's external files folder, or its internal files folder
 * when getExternalFilesDir returns null, as it does when shared storage is unavailable.
 */
package u3;

import com.cylara.mobiaudit.AppContext;

import java.io.File;

/** Where recordings go when no output is given: the app's external files. */
public final class StorageLocation {
    private StorageLocation() {}

    public static File getDirectory() {
        File dir = AppContext.getContext().getExternalFilesDir(null);
        return dir != null ? dir : AppContext.getContext().getFilesDir();
    }
}
