/*
 * Writes a single Integer as 4 bytes after its type id, and reading returns the next 4 bytes as
 * the value. The size of 8 covers both, since DataHandler.write puts the id itself.
 */
package com.torneno.core.expr.fn.serialization;

import java.nio.ByteBuffer;

final class IntegerHandler extends DataHandler<Integer> {
  static final IntegerHandler INSTANCE = new IntegerHandler();

  private static final int INTEGER_TYPE_ID = (1);
  private static final int INTEGER_SIZE = (8); // 4-byte type id + 4-byte integer

  private IntegerHandler() {
    super(INTEGER_TYPE_ID);
  }

  @Override Integer readValue(ByteBuffer buffer) {
    return buffer.getInt();
  }

  @Override void writeValue(ByteBuffer buffer, Integer value) {
    buffer.putInt(value);
  }

  @Override int sizeValue(Integer value) {
    return INTEGER_SIZE;
  }
}
