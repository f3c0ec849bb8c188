package com.torneno.core.expr.fn.serialization;

import com.torneno.core.expr.exceptions.DataHandlingException;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

// dictionary: a list of NVP pairs, each a [symbol, value] pair
// reduced UML: List<Object[]> // each elt of List<..> is an [k,v] pair
final class DictionaryHandler extends MultipleHandler<List<Object[]>> {
  static final DictionaryHandler INSTANCE = new DictionaryHandler();

  private static final int DICTIONARY_TYPE_ID = (5);
  public static final int MINIMUM_BYTES_PER_ITEM = (5);

  private DictionaryHandler() {
    super(DICTIONARY_TYPE_ID);
  }

  @Override List<Object[]> readAll(ByteBuffer buffer, int count) { // [key,value] array
    // Each pair needs at least 5 bytes, so an oversized count is rejected before the array is
    // allocated.
    if (buffer.remaining() / MINIMUM_BYTES_PER_ITEM < count) {
      throw DataHandlingException.invalidBytesException();
    }
    Object[][] values = new Object[count][];
    for (int i = 0; i < count; i++) {
      // Each element is cast to Object[]; any other decoded kind throws ClassCastException.
      values[i] = DataHandler.read(buffer);
    }
    return Arrays.asList(values);
  }

  @Override int count(List<Object[]> value) {
    return value.size();
  }

  /**
   * Pairs use the list body layout, each padded to 8 bytes, but they go under the dictionary type
   * id.
   */
  @Override void writeAll(ByteBuffer buffer, List<Object[]> values) { // kv pair list
    ListHandler.INSTANCE.writeAll(buffer, values.toArray());
  }

  /**
   * Sized through ListHandler so the total matches what writeAll emits.
   */
  @Override int sizeAll(List<Object[]> values) {
    return ListHandler.INSTANCE.sizeAll(values.toArray(new Object[values.size()]));
  }
}
