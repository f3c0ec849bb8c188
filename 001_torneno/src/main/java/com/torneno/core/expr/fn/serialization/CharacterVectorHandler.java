/*
 * Stores a byte array as its raw bytes followed by one zero terminator byte, while the element
 * count written by the base class holds only the data length.
 */
package com.torneno.core.expr.fn.serialization;

import com.torneno.core.expr.exceptions.DataHandlingException;

import java.nio.ByteBuffer;

// character vector: a sequence of 8-bit chars as a byte array (single NUL)
final class CharacterVectorHandler extends MultipleHandler<byte[]> {
  static final CharacterVectorHandler INSTANCE = new CharacterVectorHandler();

  private static final int CHARACTER_VECTOR_TYPE_ID = (-3);

  private CharacterVectorHandler() {
    super(CHARACTER_VECTOR_TYPE_ID);
  }

  @Override byte[] readAll(ByteBuffer buffer, int count) {
    if (buffer.remaining() < count) {
      throw DataHandlingException.invalidBytesException();
    }
    byte[] values = new byte[count];
    buffer.get(values);
    // The terminator is not part of the count, so it is consumed here to leave the buffer
    // positioned at the next value.
    buffer.get();  // NUL
    return values;
  }

  @Override int count(byte[] value) {
    return value.length;
  }

  @Override void writeAll(ByteBuffer buffer, byte[] values) {
    buffer.put(values).put((byte)0);  // NUL
  }

  @Override int sizeAll(byte[] values) {
    return (1 + values.length);
  }
}
