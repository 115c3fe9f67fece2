/*
 * Checks that an encoder built with JsonEncoderBuilder writes a registered object through its
 * field callback, using the built-in encoders for strings, booleans, dates and lists. It also
 * checks that the encoder refuses an unregistered type and that the builder refuses a value
 * encoder for String.
 */
package app.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import app.encoding.EncodingException;
import app.encoding.ObjectEncoder;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class JsonEncoderBuilderTest {

    static final class Visit {
        final String place = "Shop \"A\"";
        final boolean done = true;
        final Date when = new Date(0);
    }

    @Test
    public void encodesRegisteredObjectsWithBuiltInValueEncoders() throws Exception {
        ObjectEncoder encoder = new JsonEncoderBuilder()
                .registerObjectEncoder(Visit.class, (v, w) -> w.writeField("place", v.place)
                        .writeField("done", v.done).writeField("when", v.when).writeField("n", Arrays.asList(1, 2)))
                .createEncoder();
        // Quotes inside the string are backslash-escaped, the Date at epoch 0 is written as ISO
        // text in UTC with a trailing Z, and the list becomes a JSON array.
        assertEquals("{\"place\":\"Shop \\\"A\\\"\",\"done\":true,\"when\":\"1970-01-01T00:00:00.000Z\",\"n\":[1,2]}",
                encoder.encodeToString(new Visit()));
        assertThrows(EncodingException.class, () -> encoder.encodeToString(new Object()));
        // A value encoder for String is refused with IllegalArgumentException when it is
        // registered.
        assertThrows(IllegalArgumentException.class, () -> new JsonEncoderBuilder().registerValueEncoder(String.class, (s, w) -> {}));
    }
}
