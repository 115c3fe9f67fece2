/*
 * Streaming JSON writer over Gson's JsonWriter that encoders drive: writeObject decides how each
 * value is written, registered encoders call back through the ValueWriter methods, and finish
 * flushes. Lookups use the value's exact class, so a subclass of a registered class is not
 * matched.
 */
package app.json;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;

import app.encoding.Encoder;
import app.encoding.EncodingException;
import app.encoding.ValueEncoder;
import app.encoding.ValueWriter;

/**
 * Writes one object as JSON: registered value encoders first, then numbers, collections and maps,
 * then registered object encoders.
 */
final class JsonWriter implements ValueWriter {
    private final com.google.gson.stream.JsonWriter out;
    private final Map<Class<?>, ValueEncoder<?>> objectEncoders;
    private final Map<Class<?>, Encoder<?>> valueEncoders;

    JsonWriter(Writer writer, Map<Class<?>, ValueEncoder<?>> objectEncoders, Map<Class<?>, Encoder<?>> valueEncoders) {
        this.out = new com.google.gson.stream.JsonWriter(writer);
        // Lenient mode lets Gson write NaN and infinite numbers instead of throwing on them.
        this.out.setLenient(true);
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
    }

    @SuppressWarnings("unchecked")
    void writeObject(Object value) throws IOException, EncodingException {
        if (value == null) {
            out.nullValue();
        } else if (valueEncoders.containsKey(value.getClass())) {
            ((Encoder<Object>) valueEncoders.get(value.getClass())).encode(value, this);
        } else if (value instanceof Number) {
            out.value((Number) value);
        } else if (value instanceof Collection) {
            out.beginArray();
            for (Object item : (Collection<?>) value) {
                writeObject(item);
            }
            out.endArray();
        } else if (value instanceof Map) {
            out.beginObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                // Keys become text through String.valueOf, so a key 3 is written as "3" and a null
                // key as "null".
                writeField(String.valueOf(e.getKey()), e.getValue());
            }
            out.endObject();
        } else if (objectEncoders.containsKey(value.getClass())) {
            // The object is opened and closed around the encoder, which must write only fields.
            out.beginObject();
            ((ValueEncoder<Object>) objectEncoders.get(value.getClass())).encode(value, this);
            out.endObject();
        } else {
            throw new EncodingException("No encoder for " + value.getClass().getName());
        }
    }

    void finish() throws IOException {
        // Flushes the underlying Writer; call it once the top-level value is complete.
        out.flush();
    }

    @Override
    public ValueWriter writeString(String value) throws IOException {
        out.value(value);
        return this;
    }

    @Override
    public ValueWriter writeBoolean(boolean value) throws IOException {
        out.value(value);
        return this;
    }

    @Override
    public ValueWriter writeField(String name, Object value) throws IOException, EncodingException {
        // The name must precede its value, as Gson requires inside an object.
        out.name(name);
        writeObject(value);
        return this;
    }
}
