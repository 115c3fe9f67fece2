/*
 * Maps relative paths onto either the app's internal files folder or its external files folder,
 * and reads and writes UTF-8 text. The relative-path methods resolve the path through getFile and
 * then call the absolute-path versions. Reading reports failure as null, while creating and
 * writing throw IllegalStateException. getImagesDir and openFile always work below the internal
 * root.
 */
package u3;

import com.cylara.mobiaudit.AppContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Files of surveys and attachments by relative path: internal ones in the app's private files,
 * the others in its external files folder; where the app keeps its files, and plain text files by
 * absolute path.
 */
public final class FileStorage {
    private FileStorage() {}

    public static File getFile(boolean internal, String path) {
        // internal selects getFilesDir(), otherwise getExternalFilesDir(null) is used; the path is
        // appended to whichever root was chosen.
        File root = internal ? getRootDir() : AppContext.getContext().getExternalFilesDir(null);
        return new File(root, path);
    }

    /** Makes an empty file and its folders. */
    public static void createFile(boolean internal, String path) {
        File f = getFile(internal, path);
        // Parent folders are made first because createNewFile fails when they are missing. An
        // existing file is left as it is, since createNewFile then just returns false.
        f.getParentFile().mkdirs();
        try {
            f.createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create " + path, e);
        }
    }

    public static String readText(boolean internal, String path) {
        return readText(getFile(internal, path).getPath());
    }

    public static void writeText(boolean internal, String path, String text, boolean append) {
        writeText(getFile(internal, path).getPath(), text, append);
    }

    public static File getRootDir() {
        return AppContext.getContext().getFilesDir();
    }

    /** The location logos of the inbox. */
    public static File getImagesDir() {
        // The data folder text is joined to "inboxLogos" with no separator added. The folder is
        // created on every call, so callers can write into it at once.
        File dir = new File(getRootDir(), AppContext.getDataFolder() + "inboxLogos");
        dir.mkdirs();
        return dir;
    }

    /** Opens a file by its path below the root folder. */
    public static FileInputStream openFile(String path) throws FileNotFoundException {
        // The caller must close the stream; a missing file throws FileNotFoundException.
        return new FileInputStream(new File(getRootDir(), path));
    }

    public static long getFileSize(String path) {
        // Takes an absolute path, not one below the root; File.length gives 0 for a file that does
        // not exist.
        return new File(path).length();
    }

    /** The text of a file, or null when it cannot be read. */
    public static String readText(String path) {
        try {
            // Reads the whole file into memory and decodes it as UTF-8.
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static void writeText(String path, String text, boolean append) {
        File f = new File(path);
        f.getParentFile().mkdirs();
        // When append is false, the file's content is replaced; try-with-resources closes the
        // writer, which also flushes it.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(f, append), StandardCharsets.UTF_8)) {
            w.write(text);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + path, e);
        }
    }
}
