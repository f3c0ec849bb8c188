/*
 * Holds the singleton storage for arrays of TimestampWithTimezone, delegating each element to
 * StorageTimestampWithTimezone. Its default is the component storage's shared empty array rather
 * than null.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.TimestampWithTimezone;

public final class StorageTimestampWithTimezoneArray extends StorageArray<TimestampWithTimezone> {
  private static final long serialVersionUID = 1L;
  private static final StorageTimestampWithTimezoneArray INSTANCE;

  private StorageTimestampWithTimezoneArray() {
    // Singleton
  }

  public static StorageTimestampWithTimezoneArray getInstance() {
    return INSTANCE;
  }

  public StorageTimestampWithTimezone getComponentStorage() {
    return StorageTimestampWithTimezone.getInstance();
  }

  public Class getStorageClass() {
    return TimestampWithTimezone[].class;
  }

  public boolean isInstance(Object o) {
    return o instanceof TimestampWithTimezone[];
  }

  /**
   * Only the outer array is allocated; every inner TimestampWithTimezone[] slot starts as null.
   */
  public TimestampWithTimezone[][] newArray(int size) {
    return new TimestampWithTimezone[size][];
  }

  /**
   * Returns the same shared zero-length instance on every call, so callers cannot write into it.
   */
  public TimestampWithTimezone[] getDefault() {
    return StorageTimestampWithTimezone.EMPTY_ARRAY;
  }

  static {
    INSTANCE = new StorageTimestampWithTimezoneArray();
  }
}
