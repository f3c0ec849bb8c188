/*
 * Base class for variable-length values: the body is a 4-byte element count followed by the
 * elements the subclass writes. Reading takes the count first and passes it to readAll.
 */
package com.torneno.core.expr.fn.serialization;

import java.nio.ByteBuffer;

abstract class MultipleHandler<T> extends DataHandler<T> {
  /**
   * Covers the type id and count ints that come before the elements.
   */
  private static final int MULTIPLE_SIZE_OFFSET = (2 * Integer.BYTES);

  MultipleHandler(int typeId) {
    super(typeId);
  }

  @Override final T readValue(ByteBuffer buffer) {
    return readAll(buffer, buffer.getInt());  // element count
  }

  @Override final void writeValue(ByteBuffer buffer, T value) {
    buffer.putInt(count(value));  // element count
    writeAll(buffer, value);
  }

  @Override final int sizeValue(T value) {
    return MULTIPLE_SIZE_OFFSET + sizeAll(value);
  }

  abstract int count(T value);

  abstract T readAll(ByteBuffer buffer, int count);

  abstract void writeAll(ByteBuffer buffer, T values);

  abstract int sizeAll(T values);
}
