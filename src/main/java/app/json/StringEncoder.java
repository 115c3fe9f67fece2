/*
 * Encodes a String by handing it to the ValueWriter's writeString; getInstance() returns one
 * lazily created shared instance, and the private constructor blocks outside construction.
 */
package app.json;

import java.io.IOException;

import app.encoding.Encoder;
import app.encoding.ValueWriter;

final class StringEncoder implements Encoder<String> {

  public static Encoder<String> getInstance() {
    return InstanceHolder.INSTANCE;
  }

  private StringEncoder() {}

  @Override
  public void encode(String v, ValueWriter writer) throws IOException {
    writer.writeString(v);
  }

  private static final class InstanceHolder {
    static final StringEncoder INSTANCE = new StringEncoder();
  }
}
