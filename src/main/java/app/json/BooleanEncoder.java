/*
 * Encodes a Boolean by passing it to the ValueWriter's writeBoolean; getInstance() returns one
 * lazily created shared instance, and the private constructor blocks other instances.
 */
package app.json;

import java.io.IOException;

import app.encoding.Encoder;
import app.encoding.ValueWriter;

final class BooleanEncoder implements Encoder<Boolean> {

  public static Encoder<Boolean> getInstance() {
    return InstanceHolder.INSTANCE;
  }

  private BooleanEncoder() {}

  @Override
  public void encode(Boolean v, ValueWriter writer) throws IOException {
    writer.writeBoolean(v);
  }

  private static final class InstanceHolder {
    static final BooleanEncoder INSTANCE = new BooleanEncoder();
  }
}
