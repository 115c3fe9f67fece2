/*
 * JsonWriter opens and closes the object around encode, so an implementation writes only members.
 */
package app.encoding;

import java.io.IOException;

/** Writes an object of type T as a JSON object, one writeField call per member. */
public interface ValueEncoder<T> {
    void encode(T value, ValueWriter writer) throws IOException, EncodingException;
}
