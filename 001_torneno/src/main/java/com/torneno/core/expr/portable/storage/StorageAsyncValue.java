/*
 * Storage for a value that is not yet available. isInstance accepts nothing, and the conversion,
 * copy, parameter, byte and JSON output methods throw AsyncValueSignal instead of producing a
 * result. Array creation, memory weight and fromJson complete normally, and fromJson returns null
 * without reading. Its array counterpart is StorageAsyncValueArray.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.exceptions.AsyncValueSignal;
import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.JsonReader;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.util.ByteProcessingOutputStream;

import java.io.IOException;
import java.io.Writer;

public final class StorageAsyncValue extends StorageAtom<Object> {
  public static final Object[] EMPTY_ARRAY = {};
  private static final StorageAsyncValue INSTANCE = new StorageAsyncValue();
  private static final long serialVersionUID = 1L;
  private static final int MEMORY_WEIGHT = 1;

  private StorageAsyncValue() {
  }

  public static StorageAsyncValue getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageAsyncValueArray getArrayStorage() {
    return StorageAsyncValueArray.getInstance();
  }

  @Override
  public Class getStorageClass() {
    return Object.class;
  }

  @Override
  public boolean isInstance(Object o) {
    // Always false, so instance checks match no object to this storage, even though the storage
    // class is Object.
    return false;
  }

  @Override
  public Object[] newArray(int size) {
    // A size of zero shares EMPTY_ARRAY; any other size allocates a new array.
    return size == 0 ? EMPTY_ARRAY :new Object[size];
  }

  @Override
  public long getMemoryWeight(Object storageValue) {
    return storageValue == null ? 0L : MEMORY_WEIGHT;
  }

  @Override
  public Object asParameterTuple(Type expectedType, Object storageValue) {
    throw new AsyncValueSignal();
  }

  @Override
  public Object deepCopyOf(Object object) {
    throw new AsyncValueSignal();
  }

  @Override
  public void writeBytesOfValue(
      ByteProcessingOutputStream outputStream, Type<Object> type, Object value) {
    throw new AsyncValueSignal();
  }

  @Override
  public void toJson(JsonContext jsonContext, Writer writer, Object value, Type type)
      throws IOException {
    throw new AsyncValueSignal();
  }

  @Override
  public Object fromJson(Type type, JsonReader reader) {
    // Returns null and leaves the reader untouched.
    return null;
  }

  @Override
  public Object asParameter(Type expectedType, Object storageValue) {
    throw new AsyncValueSignal();
  }

  @Override
  public Object fromTypedValueStorage(Type<Object> expectedType, Object typedValueStorage) {
    throw new AsyncValueSignal();
  }

  @Override
  public Object toTypedValueStorage(Type<Object> expectedType, Object storageValue) {
    throw new AsyncValueSignal();
  }
}
