/*
 * Stores raw byte arrays: they are deep-copied, written as a length-prefixed byte stream and
 * carried in JSON as hex strings through HexUtils. They have no typed value representation, so
 * both typed value conversions reject any non-null input. One private instance is shared through
 * getInstance.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.fn.serialization.HexUtils;
import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.JsonReader;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.util.ByteProcessingOutputStream;

import java.io.IOException;
import java.io.Writer;

public final class StoragePrimitiveByteArray extends StorageAtom<byte[]> {
  private static final long serialVersionUID = 1L;
  private static final StoragePrimitiveByteArray INSTANCE = new StoragePrimitiveByteArray();
  /**
   * Package-visible so StoragePrimitiveByteArrayArray can return it as its default.
   */
  static final byte[][] EMPTY_ARRAY = new byte[0][];
  /**
   * Every non-null array weighs the same, whatever its length.
   */
  private static final int MEMORY_WEIGHT = 1;

  private StoragePrimitiveByteArray() {
  }

  public static StoragePrimitiveByteArray getInstance() {
    return INSTANCE;
  }

  @Override
  public StoragePrimitiveByteArrayArray getArrayStorage() {
    return StoragePrimitiveByteArrayArray.getInstance();
  }

  @Override
  public Class getStorageClass() {
    return byte[].class;
  }

  @Override
  public boolean isInstance(Object o) {
    return o instanceof byte[];
  }

  @Override
  public byte[][] newArray(int size) {
    // Zero returns the shared empty array; a negative size still reaches the allocation and throws
    // NegativeArraySizeException.
    return (size != 0) ? new byte[size][] : EMPTY_ARRAY;
  }

  @Override
  public long getMemoryWeight(byte[] storageValue) {
    // Null weighs 0 here, unlike the reference storages, which count null as 1.
    return (storageValue == null) ? 0 : MEMORY_WEIGHT;
  }

  @Override
  public Object toTypedValueStorage(Type<byte[]> expectedType, Object storageValue) {
    if (storageValue == null) {
      return null;
    }
    // We define no preferred representation.
    throw new IllegalArgumentException("No Type Converter for " + expectedType.getTypeId());
  }

  @Override
  public Object fromTypedValueStorage(Type<byte[]> expectedType, Object typedValueStorage) {
    if (typedValueStorage == null) {
      return null;
    }
    // Only null converts; any other value throws.
    throw new IllegalArgumentException("No Type Converter for " + expectedType.getTypeId());
  }

  @Override
  public byte[] deepCopyOf(byte[] object) {
    if (object == null) {
      return null;
    }
    int length = object.length;
    byte[] target = new byte[length];
    // The copy shares no storage with the input, so later writes to either array leave the other
    // unchanged.
    System.arraycopy(object, 0, target, 0, length);
    return target;
  }

  @Override
  public void writeBytesOfValue(ByteProcessingOutputStream outputStream, Type<byte[]> type, byte[] value) {
    // The length comes first so readers know how many bytes follow, e.g. {7, 9} writes int 2, then
    // bytes 7 and 9; value must be non-null.
    outputStream.writeInt(value.length);
    for (byte b : value) {
      outputStream.write(b);
    }
  }

  @Override
  public void toJson(JsonContext jsonContext, Writer writer, byte[] value, Type type) throws IOException {
    if (value == null) {
      writer.write("null");
    } else {
      // Non-null arrays are written as a JSON string of hex digits.
      StorageString.toJsonWriter(writer, HexUtils.bytesToHex(value));
    }
  }

  @Override
  public byte[] fromJson(Type type, JsonReader reader) {
    String string = reader.nextString();
    if (string == null) {
      return null;
    }
    // A JSON null gives a null array; any other string is decoded from hex back into bytes.
    return HexUtils.hexToBytes(string);
  }
}
