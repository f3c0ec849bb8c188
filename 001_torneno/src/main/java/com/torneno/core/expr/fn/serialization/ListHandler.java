/*
 * Stores an Object[] as its count followed by each element as a full tagged value, padded with
 * zero bytes to the next multiple of 8. The padding follows the absolute buffer position, so it
 * matches sizeAll only when the list starts at an 8-aligned position.
 */
package com.torneno.core.expr.fn.serialization;

import com.torneno.core.expr.exceptions.DataHandlingException;

import java.nio.ByteBuffer;

// list-vec: a general AppianScriptStore value list element value as an Object[]
final class ListHandler extends MultipleHandler<Object[]> {
  static final ListHandler INSTANCE = new ListHandler();

  private static final int LIST_VECTOR_TYPE_ID = (0);
  public static final int MINIMUM_BYTES_PER_ITEM =
      (2 * Integer.BYTES); // each item is padded to a multiple of 8 bytes (see pad8(), below)

  private static final int PAD8_MASK = (7);

  private ListHandler() {
    super(LIST_VECTOR_TYPE_ID);
  }

  @Override int count(Object[] value) {
    return value.length;
  }

  @Override Object[] readAll(ByteBuffer buffer, int count) {
    // Every item takes at least 8 bytes, so a count above remaining/8 cannot fit.
    if (buffer.remaining() / MINIMUM_BYTES_PER_ITEM < count) {
      throw DataHandlingException.invalidBytesException();
    }
    Object[] values = new Object[count];
    for (int i = 0; i < count; i++) {
      values[i] = DataHandler.read(buffer);
      buffer.position(pad8(buffer.position()));
    }
    return values;
  }

  @Override void writeAll(ByteBuffer buffer, Object[] values) {
    for (Object obj : values) {
      DataHandler.write(buffer, obj);
      int i;
      int n = pad8(i = buffer.position());
      while (i < n) {
        buffer.put((byte)0);
        i += 1;
      }
    }
  }

  @Override int sizeAll(Object[] values) {
    int size = 0;
    for (Object value : values) {
      size += pad8(DataHandler.size(value));
    }
    return size;
  }

  // rounds up to the next multiple of 8
  private static int pad8(int position) {
    // Adding the low three bits of -position reaches the next multiple of 8: a position of 13
    // gains 3 and becomes 16, while 16 stays 16.
    return position + (PAD8_MASK & -position);
  }
}
