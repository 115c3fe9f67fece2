/*
 * Entry point that renders a whole object as JSON, either returned as a String or streamed to a
 * Writer.
 */
package app.encoding;

import java.io.IOException;
import java.io.Writer;

/** Turns an object into JSON text. */
public interface ObjectEncoder {
    String encodeToString(Object object) throws EncodingException;

    void encode(Object object, Writer writer) throws IOException, EncodingException;
}
