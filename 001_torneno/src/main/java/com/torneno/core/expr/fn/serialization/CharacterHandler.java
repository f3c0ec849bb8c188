package com.torneno.core.expr.fn.serialization;

import java.nio.ByteBuffer;

// character: an 8-bit char with a single char as sole element
final class CharacterHandler extends DataHandler<Byte> {
  static final CharacterHandler INSTANCE = new CharacterHandler();

  private static final int INT_SIZE = (8);
  private static final int CHARACTER_TYPE_ID = (3);

  private CharacterHandler() {
    super(CHARACTER_TYPE_ID);
  }

  /**
   * Consumes the 4-byte slot written below and keeps only its first byte, where the value is written.
   */
  @Override Byte readValue(ByteBuffer buffer) {
    byte value = buffer.get();
    buffer.position(buffer.position() + 3);
    return value;
  }

  @Override void writeValue(ByteBuffer buffer, Byte value) {
    buffer.put(value).put((byte)0).put((byte)0).put((byte)0);  // 4-byte int
  }

  /**
   * 8 = the 4-byte type id written by DataHandler.write plus the 4-byte value slot.
   */
  @Override int sizeValue(Byte value) {
    return INT_SIZE;
  }
}
