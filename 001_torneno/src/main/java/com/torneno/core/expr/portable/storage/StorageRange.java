/*
 * Converts between Range values and the other shapes they arrive in: Object arrays, int arrays,
 * maps keyed start/finish/stride, typed-value storage, a three-int byte stream and a JSON object.
 * One shared instance serves every caller, and StorageRangeArray uses it as its component storage
 * and borrows its empty array. fromJson reads back what toJson writes only when the keys come in
 * the same start, finish, stride order, because it checks each key in turn.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.Range;
import com.torneno.core.expr.portable.JsonConstants;
import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.JsonReader;
import com.torneno.core.expr.portable.JsonRuntimeException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.util.ByteProcessingOutputStream;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public final class StorageRange
    extends StorageNullableAtom<Range> 
{
  private static final long serialVersionUID = 1L;

  /**
   * Eager singleton; the constructor is private, so getInstance is the only way to obtain it.
   */
  private static final StorageRange INSTANCE = new StorageRange();

  public static StorageRange getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageRangeArray getArrayStorage() {
    return StorageRangeArray.getInstance();
  }

  private StorageRange() {
    super();
  }

  @Override
  public Class getStorageClass() {
    return Range.class;
  }

  @Override
  public boolean isInstance(final Object o) {
    return o instanceof Range;
  }

  @Override
  public Range[] newArray(final int size) {
    // Zero-length requests share EMPTY_ARRAY instead of allocating a fresh empty array each time.
    return size != 0 ? new Range[size] : EMPTY_ARRAY;
  }

  /**
   * Package-visible so StorageRangeArray.getDefault can return this same empty array.
   */
  static final Range[] EMPTY_ARRAY = new Range[0];

  private static final int MEMORY_WEIGHT = 1;

  @Override
  public long getMemoryWeight(final Range storageValue) {
    // Every non-null Range weighs 1 whatever its bounds; null weighs 0.
    return storageValue == null ? 0 : MEMORY_WEIGHT;
  }

  @Override
  public boolean isImmutable() {
    return true;
  }

  /**
   * Tries the shapes in order. A Range passes through. An Object array of length 2 or 3 goes to
   * the Range(Object) constructor. An int array of length 2 or more supplies start and finish,
   * plus stride only when its length is exactly 3. A map is read by key name. Anything else,
   * including an Object array of another length, ends in storageValueOfError.
   */
  @Override
  public Range storageValueOf(final Type expectedType, final Object value) {
    if (value == null) {
      return null;
    }
    if (isInstance(value)) {
      return (Range) value;
    }
    if (value instanceof Object[]) {
      final Object[] objectArray = (Object[]) value;
      final int length = objectArray.length;
      if ((length == 2) || (length == 3)) {
        return new Range(value);
      }
    }
    if (value instanceof int[]) {
      final int[] intArray = (int[]) value;
      final int length = intArray.length;
      // With length 4 or more, only the first two ints are used and the two-argument constructor
      // is chosen; for example {1, 10, 2, 7} gives Range(1, 10).
      if (length >= 2) {
        final int start = intArray[0];
        final int finish = intArray[1];
        if (length == 3) {
          final int stride = intArray[2];
          return new Range(start, finish, stride);
        } else {
          return new Range(start, finish);
        }
      }
    }
    if (value instanceof Map) {
      final Map map = (Map) value;
      // The values are cast to Integer, so the map must hold Integer entries under these keys.
      final Integer start = (Integer) map.get(K_STORAGE_START_KEY);
      final Integer finish = (Integer) map.get(K_STORAGE_FINISH_KEY);
      Integer stride = (Integer) map.get(K_STORAGE_STRIDE_KEY);
      // A missing stride defaults to 1, so {start=0, finish=5} becomes Range(0, 5, 1).
      if (stride == null) {
        stride = 1;
      }
      return new Range(start.intValue(), finish.intValue(), stride.intValue());
    }
    throw storageValueOfError(expectedType, value);
  }

  /**
   * Anything that is not already a Range goes straight to the Range(Object) constructor, which
   * decides whether it is acceptable.
   */
  @Override
  public Range toTypedValueStorage(final Type<Range> expectedType, final Object storageValue) {
    if (storageValue == null) {
      return null;
    }
    if (storageValue instanceof Range) {
      return (Range) storageValue;
    } else {
      return new Range(storageValue);
    }
  }

  /**
   * Besides Range, only Object arrays and int arrays are accepted; any other class raises
   * IllegalArgumentException naming that class.
   */
  @Override
  public Range fromTypedValueStorage(final Type<Range> expectedType, final Object typedValueStorage) {
    if (typedValueStorage == null) {
      return null;
    }
    if (typedValueStorage instanceof Range) {
      return (Range) typedValueStorage;
    }
    if (typedValueStorage instanceof Object[]) {
      return new Range((Object[]) typedValueStorage);
    }
    if (typedValueStorage instanceof int[]) {
      return new Range((int[]) typedValueStorage);
    }

    throw new IllegalArgumentException("Invalid class: " + typedValueStorage.getClass());
  }

  @Override
  public Object asParameter(final Type expectedType, final Object storageValue) {
    if (storageValue == null) return null;
    return ((Range) storageValue).asParameter();
  }

  @Override
  public Range deepCopyOf(final Range object) {
    return object != null ? object.clone() : null;
  }

  @Override
  public void writeBytesOfValue(
    final ByteProcessingOutputStream outputStream,
    final Type<Range> type,
    final Range value) {
    // Writes start, finish and stride in that fixed order; anything that reads or compares these
    // bytes depends on that order.
    outputStream.writeInt(value.getStart());
    outputStream.writeInt(value.getFinish());
    outputStream.writeInt(value.getStride());
  }

  /**
   * These names serve map input in storageValueOf only; the JSON methods take their key names from
   * JsonConstants.
   */
  private static final String K_STORAGE_START_KEY = "start";
  private static final String K_STORAGE_FINISH_KEY = "finish";
  private static final String K_STORAGE_STRIDE_KEY = "stride";

  @Override
  public void toJson(JsonContext jsonContext, Writer writer, Range value, Type type) throws IOException {
    if (value == null) {
      writer.write("null");
    } else {
      JsonConstants jsonConstants = jsonContext.getJsonConstants();
      // Writes {"<start>":s,"<finish>":f,"<stride>":t} using the context's key names; with keys
      // start/finish/stride, Range(1, 10, 2) becomes {"start":1,"finish":10,"stride":2}.
      writer.write("{\"");
        writer.write(jsonConstants.getStartKey());
      writer.write("\":");
        writer.write(String.valueOf(value.getStart()));
      writer.write(",\"");
        writer.write(jsonConstants.getFinishKey());
      writer.write("\":");
        writer.write(String.valueOf(value.getFinish()));
      writer.write(",\"");
        writer.write(jsonConstants.getStrideKey());
      writer.write("\":");
        writer.write(String.valueOf(value.getStride()));
      writer.write('}');
    }
  }

  @Override
  public Range fromJson(Type type, JsonReader reader) throws IOException {
    Object nextToken = reader.next();

    // Both a null token and the JSON null keyword give a null Range.
    if (nextToken == null || JsonReader.NULL.equals(nextToken)) {
      return null;
    }

    if (!JsonReader.OPEN_BRACE.equals(nextToken)) {
      throw JsonRuntimeException.receivedButExpected(nextToken, JsonReader.NULL, JsonReader.OPEN_BRACE);
    }

    JsonConstants jsonConstants = reader.getJsonConstants();
    // Each key must come in exactly the order toJson writes it; a reordered or missing key fails
    // in the expect calls.
    reader.expectString(jsonConstants.getStartKey());
    reader.expectKeyword(JsonReader.COLON);
    Integer start = reader.nextInteger();

    reader.expectKeyword(JsonReader.COMMA);

    reader.expectString(jsonConstants.getFinishKey());
    reader.expectKeyword(JsonReader.COLON);
    Integer finish = reader.nextInteger();

    reader.expectKeyword(JsonReader.COMMA);

    reader.expectString(jsonConstants.getStrideKey());
    reader.expectKeyword(JsonReader.COLON);
    Integer stride = reader.nextInteger();

    reader.expectKeyword(JsonReader.CLOSE_BRACE);
    // When nextInteger yields null for a field, Integer.MIN_VALUE is passed in its place.
    return new Range(
        start != null ? start.intValue() : Integer.MIN_VALUE, 
        finish != null ? finish.intValue() : Integer.MIN_VALUE, 
        stride != null ? stride.intValue() : Integer.MIN_VALUE);
  }
  
}
