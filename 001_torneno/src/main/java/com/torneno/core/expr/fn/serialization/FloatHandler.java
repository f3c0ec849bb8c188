package com.torneno.core.expr.fn.serialization;

import java.nio.ByteBuffer;

// float: a 64-bit IEEE double float value as a Double
final class FloatHandler extends DataHandler<Double> {
  static final FloatHandler INSTANCE = new FloatHandler();

  private static final int FLOAT_TYPE_ID = (2);
  private static final int FLOAT_SIZE = (16); // 4-byte type id + 4-byte pad + 8-byte (64 bit) float

  private FloatHandler() {
    super(FLOAT_TYPE_ID);
  }

  @Override Double readValue(ByteBuffer buffer) {
    // Skips the 4-byte zero pad.
    buffer.getInt();
    return buffer.getDouble();
  }

  @Override void writeValue(ByteBuffer buffer, Double value) {
    // The zero pad makes the double start 8 bytes after the type id.
    buffer.putInt(0);
    buffer.putDouble(value);
  }

  @Override int sizeValue(Double value) {
    return FLOAT_SIZE;
  }
}
