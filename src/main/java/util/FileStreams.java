/*
 * Wraps byte content in an InputStream for code that reads file contents as a stream.
 */
package util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** Streams over file contents. */
public final class FileStreams {
    private FileStreams() {}

    public static InputStream toInputStream(byte[] content) {
        return new ByteArrayInputStream(content);
    }
}
