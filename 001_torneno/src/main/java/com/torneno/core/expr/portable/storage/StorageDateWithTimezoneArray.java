/*
 * Array counterpart of StorageDateWithTimezone, shared as one instance, that recognizes
 * DateWithTimezone[] values and hands element work to the single-value storage.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.DateWithTimezone;

public final class StorageDateWithTimezoneArray extends StorageArray<DateWithTimezone> {

  private static final long serialVersionUID = 1L;

  private static final StorageDateWithTimezoneArray INSTANCE = new StorageDateWithTimezoneArray();

  /* instance */

  private StorageDateWithTimezoneArray() {}

  public static StorageDateWithTimezoneArray getInstance() {
    return INSTANCE;
  }

  /* common methods */

  @Override
  public StorageDateWithTimezone getComponentStorage() {
    return StorageDateWithTimezone.getInstance();
  }

  @Override
  public Class getStorageClass() {
    return DateWithTimezone[].class;
  }

  public boolean isInstance(Object o) {
    return o instanceof DateWithTimezone[];
  }

  public DateWithTimezone[][] newArray(int size) {
    // Unlike the component's newArray, a size of zero still allocates a new outer array.
    return new DateWithTimezone[size][];
  }

  public DateWithTimezone[] getDefault() {
    // The default is the component's shared empty array, not null.
    return StorageDateWithTimezone.EMPTY_ARRAY;
  }

}
