/*
 * Each write returns the writer for chaining; JsonWriter's writeField emits the name and then the
 * value by the same rules as a top-level object.
 */
package app.encoding;

import java.io.IOException;

/** What an encoder writes into: a value, or a member of the object being written. */
public interface ValueWriter {
    ValueWriter writeString(String value) throws IOException;

    ValueWriter writeBoolean(boolean value) throws IOException;

    ValueWriter writeField(String name, Object value) throws IOException, EncodingException;
}
