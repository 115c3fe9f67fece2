package a4;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/** Copies attachment files. */
public final class FileCopier {
    private FileCopier() {}

    public static void copyStream(InputStream in, File to) throws IOException {
        FileUtils.copyInputStreamToFile(in, to);
    }

    public static void copyFile(File from, File to) throws IOException {
        FileUtils.copyFile(from, to);
    }
}
