/*
 * Handles only null, which is written as a 4-byte zero after its type id; a non-null value, or a
 * nonzero first byte when reading, raises IllegalArgumentException.
 */
package com.torneno.core.expr.fn.serialization;

import java.nio.ByteBuffer;

// null: a null value; signals are not supported
final class NullHandler extends DataHandler<Object> {
  static final NullHandler INSTANCE = new NullHandler();

  private static final int NULL_OR_SIGNAL_TYPE_ID = (6);
  /**
   * Eight bytes: the 4-byte type id plus the 4-byte zero.
   */
  private static final int NULL_SIZE = (8);

  private NullHandler() {
    super(NULL_OR_SIGNAL_TYPE_ID);
  }

  @Override Object readValue(ByteBuffer buffer) {
    buffer.mark();
    // Only the first byte is checked; the next three are then skipped so that the buffer stands
    // after the whole 4-byte slot.
    if (buffer.get() == 0) {
      // this was a null, since unsigned byte == 0
      buffer.get();
      buffer.get();
      buffer.get();
      return null;
    }
    throw new IllegalArgumentException("Signal not supported in serialization");
  }

  @Override void writeValue(ByteBuffer buffer, Object value) {
    if (value == null) {
      buffer.putInt(0);
    }
    else {
      throw new IllegalArgumentException("Signal not supported in serialization");
    }
  }

  @Override int sizeValue(Object value) {
    if (value == null) {
      return NULL_SIZE;
    }
    throw new IllegalArgumentException("Signal not supported in serialization");
  }
}
