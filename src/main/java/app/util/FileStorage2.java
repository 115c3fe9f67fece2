package app.util;

import com.cylara.mobiaudit.AppContext;

import java.io.File;

/** Where the app keeps its files. */
public final class FileStorage2 {
    private FileStorage2() {}

    public static File getRootDir() {
        return AppContext.getContext().getFilesDir();
    }
}
