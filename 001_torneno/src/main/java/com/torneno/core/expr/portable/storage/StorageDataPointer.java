/*
 * Singleton storage for data pointers, converting between DataPointer objects and their string
 * form. Strings read from typed-value storage or from JSON become raw data pointers. Byte hashing
 * and JSON output write the pointer's string value.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.JsonReader;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.dataprotocol.DataPointer;
import com.torneno.core.expr.portable.dataprotocol.RawDataPointer;
import com.torneno.core.util.ByteProcessingOutputStream;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public final class StorageDataPointer extends StorageAtom<DataPointer> {

  private static final long serialVersionUID = 1L;

  private static final StorageDataPointer INSTANCE = new StorageDataPointer();
  private static final DataPointer[] EMPTY_ARRAY = new DataPointer[0];

  private StorageDataPointer() {
  }

  public static StorageDataPointer getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageDataPointerArray getArrayStorage() {
    return StorageDataPointerArray.getInstance();
  }

  @Override
  public Class<DataPointer> getStorageClass() {
    return DataPointer.class;
  }

  @Override
  public boolean isInstance(final Object obj) {
    return obj instanceof DataPointer;
  }

  @Override
  public DataPointer[] newArray(final int size) {
    // Size 0 reuses the shared empty array instead of allocating.
    return size != 0 ? new DataPointer[size] : EMPTY_ARRAY;
  }

  @Override
  public Object toTypedValueStorage(final Type<DataPointer> expectedType, final Object storageValue) {
    // The outgoing direction keeps the DataPointer itself; only fromTypedValueStorage accepts a
    // String.
    return toDataPointer(storageValue);
  }

  @Override
  public Object fromTypedValueStorage(final Type<DataPointer> expectedType, final Object typedValueStorage) {
    if (typedValueStorage instanceof String) {
      // A String is wrapped as a raw data pointer; other values go through the same check as
      // toTypedValueStorage.
      return new RawDataPointer((String) typedValueStorage);
    } else {
      return toDataPointer(typedValueStorage);
    }
  }

  private DataPointer toDataPointer(final Object typedValueStorage) {
    if (typedValueStorage == null) {
      return null;
    }
    if (typedValueStorage instanceof DataPointer) {
      return (DataPointer) typedValueStorage;
    }
    // Anything other than null or a DataPointer throws an IllegalStateException naming its class.
    throw new IllegalStateException("Invalid class: " + typedValueStorage.getClass());
  }

  @Override
  public DataPointer deepCopyOf(final DataPointer object) {
    // Pointers are shared rather than copied.
    return object;
  }

  @Override
  public long getMemoryWeight(final DataPointer storageValue) {
    if (storageValue == null) {
      return 0;
    }
    // The weight is the UTF-8 byte count of the value, so "é" weighs 2 even though its string
    // length is 1.
    return storageValue.value().getBytes(StandardCharsets.UTF_8).length;
  }

  @Override
  public void writeBytesOfValue(final ByteProcessingOutputStream bpos, final Type<DataPointer> type, final DataPointer object) {
    bpos.writeString(object.value());
  }

  @Override
  public void toJson(final JsonContext jsonContext, final Writer writer, final DataPointer value, final Type type) throws IOException {
    // The value is written as a JSON string, which fromJson reads back as a RawDataPointer.
    StorageString.toJsonWriter(writer, value.value());
  }

  @Override
  public DataPointer fromJson(final Type type, final JsonReader reader) throws IOException {
    return new RawDataPointer(reader.nextString());
  }

}
