/*
 * Stores ExternalKey values as nullable atoms. storageValueOf builds them from an ExternalKey as
 * is, from an Object[] or int[] of exactly five elements, or from a Map read by five fixed keys.
 * Anything else, including arrays of other lengths, ends in storageValueOfError. There is no
 * typed-value or byte form: toTypedValueStorage returns null, fromTypedValueStorage rejects
 * non-null input, and writeBytesOfValue always throws.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.ExternalKey;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.util.ByteProcessingOutputStream;

import java.util.Map;

public final class StorageExternalKey extends StorageNullableAtom<ExternalKey> {
  private static final long serialVersionUID = 1L;
  private static final StorageExternalKey INSTANCE = new StorageExternalKey();
  static final ExternalKey[] EMPTY_ARRAY = new ExternalKey[0];
  private static final int MEMORY_WEIGHT = 1;

  private StorageExternalKey() {}

  public static StorageExternalKey getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageExternalKeyArray getArrayStorage() {
    return StorageExternalKeyArray.getInstance();
  }

  @Override
  public Class getStorageClass() {
    return ExternalKey.class;
  }

  @Override
  public boolean isInstance(Object o) {
    return o instanceof ExternalKey;
  }

  @Override
  public ExternalKey[] newArray(int size) {
    return size != 0 ? new ExternalKey[size] : EMPTY_ARRAY;
  }

  @Override
  public long getMemoryWeight(ExternalKey storageValue) {
    return storageValue == null ? 0 : MEMORY_WEIGHT;
  }

  @Override
  public ExternalKey storageValueOf(Type expectedType, Object value) {
    if (value == null)
      return null;
    if (isInstance(value))
      return (ExternalKey) value;
    // A five-element Object[] is passed whole to the constructor. With four or six elements it
    // falls past the Map test to the error.
    if (value instanceof Object[]) {
      int length = ((Object[]) value).length;
      if (length == 5) {
        return new ExternalKey(value);
      }
    }
    if (value instanceof int[]) {
      int length = ((int[]) value).length;
      if (length == 5) {
        return new ExternalKey(value);
      }
    }
    if (value instanceof Map) {
      // Missing keys read as null, so a Map holding only datasource still yields a key whose other
      // four parts are null.
      Map map = (Map) value;
      Object datasource = map.get("datasource");
      Object bound_type = map.get("boundtype");
      Object seq_number = map.get("seqnumber");
      Object bound_key_data = map.get("boundkeydata");
      Object bound_key_type = map.get("boundkeytype");
      return new ExternalKey(new Object[] { datasource, bound_type, seq_number, bound_key_data, bound_key_type });
    }
    throw storageValueOfError(expectedType, value);
  }

  @Override
  public Object fromTypedValueStorage(Type<ExternalKey> expectedType, Object typedValueStorage) {
    if (typedValueStorage == null)
      return null;
    // Any non-null typed value is rejected, with the type id in the message.
    throw new IllegalArgumentException("No Type Converter for " + expectedType.getTypeId());
  }

  @Override
  public Object toTypedValueStorage(Type<ExternalKey> expectedType, Object storageValue) {
    return null;
  }

  @Override
  public Object asParameter(Type expectedType, Object storageValue) {
    if (storageValue == null)
      return null;
    // Delegates to ExternalKey.asParameter for the parameter form.
    return ((ExternalKey) storageValue).asParameter();
  }

  @Override
  public ExternalKey deepCopyOf(ExternalKey object) {
    // Keys are shared by reference rather than copied.
    return object;
  }

  @Override
  public void writeBytesOfValue(ByteProcessingOutputStream outputStream, Type<ExternalKey> type, ExternalKey value) {
    throw new UnsupportedOperationException("Cannot get bytes of ExternalKey value");
  }
}
