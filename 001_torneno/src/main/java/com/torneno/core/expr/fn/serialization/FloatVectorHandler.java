/*
 * Stores a double[] as its element count followed by each value as 8 bytes in the buffer's byte
 * order, with no padding between values.
 */
package com.torneno.core.expr.fn.serialization;

import com.torneno.core.expr.exceptions.DataHandlingException;

import java.nio.ByteBuffer;

// float-vec: a 64-bit IEEE double float value vector as a double[] array
final class FloatVectorHandler extends MultipleHandler<double[]> {
  static final FloatVectorHandler INSTANCE = new FloatVectorHandler();

  private static final int FLOAT_VECTOR_UNIT_SIZE = (Double.BYTES);

  private static final int FLOAT_VECTOR_TYPE_ID = (-2);

  private FloatVectorHandler() {
    super(FLOAT_VECTOR_TYPE_ID);
  }

  @Override int count(double[] value) {
    return value.length;
  }

  @Override double[] readAll(ByteBuffer buffer, int count) {
    // Divides the remaining bytes instead of multiplying the count, so a huge count read from
    // input cannot overflow; with 20 bytes left, at most 2 doubles pass.
    if (buffer.remaining() / FLOAT_VECTOR_UNIT_SIZE < count) {
      throw DataHandlingException.invalidBytesException();
    }
    double[] values = new double[count];
    for (int i = 0; i < count; i++) {
      values[i] = buffer.getDouble();
    }
    return values;
  }

  @Override void writeAll(ByteBuffer buffer, double[] values) {
    for (double value : values) {
      buffer.putDouble(value);
    }
  }

  @Override int sizeAll(double[] values) {
    // Three doubles give 24 bytes, and the base class adds 8 for the type id and count.
    return values.length * FLOAT_VECTOR_UNIT_SIZE;
  }
}
