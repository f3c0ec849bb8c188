/*
 * Stores ExternalKeyUnbound values as nullable atoms. storageValueOf builds them from an
 * ExternalKeyUnbound, from an Object[] or int[] of exactly three elements, or from a Map read by
 * the keys datasource, boundtype and seqnumber. Other inputs end in storageValueOfError. There is
 * no typed-value or byte form: non-null typed values are rejected, toTypedValueStorage returns
 * null, and writeBytesOfValue always throws.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.ExternalKeyUnbound;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.util.ByteProcessingOutputStream;

import java.util.Map;

public final class StorageExternalKeyUnbound extends StorageNullableAtom<ExternalKeyUnbound> {
  private static final long serialVersionUID = 1L;
  private static final StorageExternalKeyUnbound INSTANCE = new StorageExternalKeyUnbound();
  static final ExternalKeyUnbound[] EMPTY_ARRAY = new ExternalKeyUnbound[0];
  private static final int MEMORY_WEIGHT = 1;

  private StorageExternalKeyUnbound() {}

  public static StorageExternalKeyUnbound getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageExternalKeyUnboundArray getArrayStorage() {
    return StorageExternalKeyUnboundArray.getInstance();
  }

  @Override
  public Class getStorageClass() {
    return ExternalKeyUnbound.class;
  }

  @Override
  public boolean isInstance(Object o) {
    return o instanceof ExternalKeyUnbound;
  }

  @Override
  public ExternalKeyUnbound[] newArray(int size) {
    // Unlike the other atoms here, a size of zero allocates a new empty array each time instead of
    // sharing EMPTY_ARRAY.
    return new ExternalKeyUnbound[size];
  }

  @Override
  public long getMemoryWeight(ExternalKeyUnbound storageValue) {
    return storageValue == null ? 0 : MEMORY_WEIGHT;
  }

  @Override
  public ExternalKeyUnbound storageValueOf(Type expectedType, Object value) {
    if (value == null)
      return null;
    if (isInstance(value))
      return (ExternalKeyUnbound) value;
    if (value instanceof Object[]) {
      int length = ((Object[]) value).length;
      // Exactly three elements are required; a two- or four-element array drops through to the Map
      // test and then to the error.
      if (length == 3) {
        return new ExternalKeyUnbound(value);
      }
    }
    if (value instanceof int[]) {
      int length = ((int[]) value).length;
      if (length == 3) {
        return new ExternalKeyUnbound(value);
      }
    }
    if (value instanceof Map) {
      Map map = (Map) value;
      // Each Map entry is cast to Integer, so a Long or String value throws ClassCastException,
      // while a missing key gives null.
      Integer datasource = (Integer) map.get("datasource");
      Integer bound_type = (Integer) map.get("boundtype");
      Integer seq_number = (Integer) map.get("seqnumber");
      return new ExternalKeyUnbound(new Integer[] { datasource, bound_type, seq_number });
    }
    throw storageValueOfError(expectedType, value);
  }

  @Override
  public Object fromTypedValueStorage(Type<ExternalKeyUnbound> expectedType, Object typedValueStorage) {
    if (typedValueStorage == null)
      return null;
    // Any non-null typed value is rejected, with the type id in the message.
    throw new IllegalArgumentException("No Type Converter for " + expectedType.getTypeId());
  }

  @Override
  public Object toTypedValueStorage(Type<ExternalKeyUnbound> expectedType, Object storageValue) {
    return null;
  }

  @Override
  public Object asParameter(Type expectedType, Object storageValue) {
    if (storageValue == null)
      return null;
    return ((ExternalKeyUnbound) storageValue).asParameter();
  }

  @Override
  public ExternalKeyUnbound deepCopyOf(ExternalKeyUnbound object) {
    // Keys are shared by reference, not copied.
    return object;
  }

  @Override
  public void writeBytesOfValue(ByteProcessingOutputStream outputStream, Type<ExternalKeyUnbound> type,
      ExternalKeyUnbound value) {
    throw new UnsupportedOperationException("Cannot get bytes of ExternalKeyUnbound value");
  }
}
