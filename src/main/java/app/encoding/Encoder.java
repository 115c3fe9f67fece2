/*
 * JsonWriter looks these up by the value's exact class before its built-in handling.
 */
package app.encoding;

import java.io.IOException;

/** Writes one value of type T as a single JSON value. */
public interface Encoder<T> {
    void encode(T value, ValueWriter writer) throws IOException;
}
