/*
 * Stores an int[] as its element count followed by each value as 4 bytes, with no padding.
 * Internalize can also receive its top-level message in this form.
 */
package com.torneno.core.expr.fn.serialization;

import com.torneno.core.expr.exceptions.DataHandlingException;

import java.nio.ByteBuffer;

final class IntegerVectorHandler extends MultipleHandler<int[]> {
  static final IntegerVectorHandler INSTANCE = new IntegerVectorHandler();

  private static final int INTEGER_VECTOR_UNIT_SIZE = (Integer.BYTES);
  private static final int INTEGER_VECTOR_TYPE_ID = (-1);

  private IntegerVectorHandler() {
    super(INTEGER_VECTOR_TYPE_ID);
  }

  @Override int count(int[] value) {
    return value.length;
  }

  @Override int[] readAll(ByteBuffer buffer, int count) {
    // Compares against remaining/4 so that a large count from input cannot overflow; 10 remaining
    // bytes admit at most 2 ints, so a count of 3 is rejected.
    if (buffer.remaining() / INTEGER_VECTOR_UNIT_SIZE < count) {
      throw DataHandlingException.invalidBytesException();
    }
    int[] values = new int[count];
    for (int i = 0; i < count; i++) {
      values[i] = buffer.getInt();
    }
    return values;
  }

  @Override void writeAll(ByteBuffer buffer, int[] values) {
    for (int value : values) {
      buffer.putInt(value);
    }
  }

  @Override int sizeAll(int[] values) {
    return values.length * INTEGER_VECTOR_UNIT_SIZE;
  }
}
