/*
 * Builds JSON ObjectEncoders from two registries keyed by exact Class: one of ValueEncoders for
 * objects and one of Encoders for plain values. String, Boolean and Date value encoders are
 * registered up front, and callers add others through the chainable register methods. Each encode
 * call wraps the target Writer in a JsonWriter with both maps, writes the object, then calls
 * finish().
 */
package app.json;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import app.encoding.Encoder;
import app.encoding.EncodingException;
import app.encoding.ObjectEncoder;
import app.encoding.ValueEncoder;
import app.encoding.ValueWriter;

public final class JsonEncoderBuilder {
	private static final Encoder<String> STRING_ENCODER = StringEncoder.getInstance();
	private static final Encoder<Boolean> BOOLEAN_ENCODER = BooleanEncoder.getInstance();
	private static final DateEncoder DATE_ENCODER = new DateEncoder();

	private final Map<Class<?>, ValueEncoder<?>> objectEncoders = new HashMap<Class<?>, ValueEncoder<?>>();
	private final Map<Class<?>, Encoder<?>> valueEncoders = new HashMap<Class<?>, Encoder<?>>();
	
	/**
	 * The defaults are registered here, so a later register call for String, Boolean or Date
	 * throws IllegalArgumentException.
	 */
	public JsonEncoderBuilder() {
		registerValueEncoder(String.class, STRING_ENCODER);
		registerValueEncoder(Boolean.class, BOOLEAN_ENCODER);
		registerValueEncoder(Date.class, DATE_ENCODER);
	}

	/**
	 * The returned encoder reads the builder's maps each time encode runs, so encoders registered
	 * after createEncoder are passed to later JsonWriters too.
	 */
	public ObjectEncoder createEncoder() {
		return new ObjectEncoder() {
			@Override
			public String encodeToString(Object object) throws EncodingException {
				// Only IOException is swallowed here; an EncodingException from encode still
				// reaches the caller.
				String answer = "";
				final StringWriter sw = new StringWriter();
				try {
					encode(object, sw);
				} catch (final IOException e) {
					// IO errors are ignored; whatever was written is returned
				}
				answer = sw.toString();
				return answer;
			}

			@Override
			public void encode(Object object, Writer writer) throws IOException, EncodingException {
				JsonWriter jsonWriter = new JsonWriter(writer,objectEncoders,valueEncoders);
				jsonWriter.writeObject(object);
				// finish() runs only after writeObject returns normally; if writeObject throws, it
				// is skipped.
				jsonWriter.finish();
			}
		};
	}

	/**
	 * Keys are exact classes, and a second registration for the same class throws instead of
	 * replacing the first; returns this for chaining.
	 */
	public <T> JsonEncoderBuilder registerObjectEncoder(Class<T> cls,ValueEncoder<? super T> encoder) {
		if (objectEncoders.containsKey(cls)) {
			throw new IllegalArgumentException("Encoder already registered for " + cls.getName());
		}
		objectEncoders.put(cls, encoder);
		return this;
	}
	
	public <T> JsonEncoderBuilder registerValueEncoder(Class<T> cls,Encoder<? super T> encoder) {
		if (valueEncoders.containsKey(cls)) {
			throw new IllegalArgumentException("Encoder already registered for " + cls.getName());
		}
		valueEncoders.put(cls, encoder);
		return this;
	}
	
	private static final class DateEncoder implements Encoder<Date> {
		private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.US);
		static {
			// Formatting in UTC makes the literal 'Z' suffix true; for example, the epoch Date
			// becomes "1970-01-01T00:00:00.000Z".
			DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
		}
		@Override
		public void encode(Date v, ValueWriter writer) throws IOException {
			writer.writeString(DATE_FORMAT.format(v));
		}
	}

}
