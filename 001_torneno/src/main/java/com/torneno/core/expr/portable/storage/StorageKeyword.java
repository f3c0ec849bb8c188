/*
 * Storage for keyword values held as KeywordData, converting between that class and plain strings.
 * Each conversion passes KeywordData through unchanged and wraps a String in a new KeywordData,
 * while asParameter unwraps it back to the string. Values are shared rather than copied, and
 * StorageKeywordArray handles arrays of them.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.KeywordData;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.util.ByteProcessingOutputStream;

public final class StorageKeyword extends StorageAtom<KeywordData> {
  private static final long serialVersionUID = 1L;
  private static final StorageKeyword INSTANCE = new StorageKeyword();
  private static final KeywordData[] EMPTY_ARRAY = new KeywordData[0];

  private StorageKeyword() {
  }

  public static StorageKeyword getInstance() {
    return INSTANCE;
  }
  
  @Override
  public StorageArray getArrayStorage() {
    return StorageKeywordArray.getInstance();
  }

  @Override
  public Class<KeywordData> getStorageClass() {
    return KeywordData.class;
  }

  @Override
  public boolean isInstance(Object o) {
    return o instanceof KeywordData;
  }

  @Override
  public KeywordData[] newArray(int size) {
    // Zero or any negative size returns the shared empty array instead of allocating.
    return size > 0 ? new KeywordData[size] : EMPTY_ARRAY;
  }

  @Override
  public long getMemoryWeight(KeywordData storageValue) {
    // The weight is the keyword's string length, with 1 charged for a null value.
    return storageValue == null ? 1 : storageValue.getValue().length();
  }

  @Override
  public KeywordData toTypedValueStorage(Type<KeywordData> expectedType, Object storageValue) {
    if (storageValue == null) {
      return null;
    } else if (storageValue instanceof KeywordData) {
      return (KeywordData)storageValue;
    } else if (storageValue instanceof String){
      return new KeywordData((String) storageValue);
    } else {
      // The two conversion errors differ: this one reports the value's class, the one in
      // fromTypedValueStorage the value itself.
      throw new StorageConversionException("Unhandled storage type: " + storageValue.getClass());
    }
  }

  @Override
  public KeywordData fromTypedValueStorage(Type<KeywordData> expectedType, Object typedValueStorage) {
    if (typedValueStorage == null) {
      return null;
    } else if (typedValueStorage instanceof KeywordData) {
      return (KeywordData)typedValueStorage;
    } else if (typedValueStorage instanceof String){
      return new KeywordData((String) typedValueStorage);
    } else {
      throw new StorageConversionException("Unhandled storage type: " + typedValueStorage);
    }
  }

  @Override
  public Object asParameter(Type expectedType, Object storageValue) {
    if (storageValue == null) {
      return null;
    } else {
      KeywordData storageValueCast = (KeywordData)storageValue;
      // Parameters are passed as the raw string held by the KeywordData.
      return storageValueCast.getValue();
    }
  }

  @Override
  public KeywordData storageValueOf(Type expectedType, Object value) {
    if (value == null) {
      return null;
    } else if (value instanceof KeywordData) {
      return (KeywordData)value;
    } else if (value instanceof String){
      return new KeywordData((String) value);
    } else {
      // Other classes get the shared storageValueOf error for the expected type.
      throw storageValueOfError(expectedType, value);
    }
  }

  @Override
  public KeywordData deepCopyOf(KeywordData object) {
    // The same instance is returned, so callers share the KeywordData.
    return object;
  }

  @Override
  public void writeBytesOfValue(ByteProcessingOutputStream outputStream, Type<KeywordData> type,
      KeywordData value) {
    // Only the keyword string is written, so equal strings produce identical bytes.
    outputStream.writeString(value.getValue());
  }
}
