package u3;

import com.cylara.mobiaudit.AppContext;

import java.io.File;
import java.io.IOException;

/**
 * Files of surveys and attachments by relative path: internal ones in the app's private files,
 * the others in its external files folder.
 */
public final class FileStorage {
    private FileStorage() {}

    public static File getFile(boolean internal, String path) {
        File root = internal ? AppContext.getContext().getFilesDir() : AppContext.getContext().getExternalFilesDir(null);
        return new File(root, path);
    }

    /** Makes an empty file and its folders. */
    public static void createFile(boolean internal, String path) {
        File f = getFile(internal, path);
        f.getParentFile().mkdirs();
        try {
            f.createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create " + path, e);
        }
    }

    public static String readText(boolean internal, String path) {
        return FileStorage2.readText(getFile(internal, path).getPath());
    }

    public static void writeText(boolean internal, String path, String text, boolean append) {
        FileStorage2.writeText(getFile(internal, path).getPath(), text, append);
    }
}
