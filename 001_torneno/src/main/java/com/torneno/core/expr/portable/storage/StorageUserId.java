/*
 * Stores user ids as plain String user names on top of StorageString, turning numeric input into
 * names through UserId.getUserName on its int value. storageValueOf, toTypedValueStorage and
 * fromTypedValueStorage share one rule: null maps to null, a String is kept as is, a Number is
 * converted, and anything else is rejected. validate in non-strict mode instead flattens other
 * values to text. Array storage is StorageUserIdArray, which reuses this class's empty array as
 * its default.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.TypeException;
import com.torneno.core.type.UserId;

/**
 * @deprecated UserId is deprecated.
 */
@Deprecated
public final class StorageUserId extends StorageString {
  private static final long serialVersionUID = 1L;
  private static final StorageUserId INSTANCE = new StorageUserId();

  private StorageUserId() {}

  /** Return the singleton instance. */
  public static StorageUserId getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageUserIdArray getArrayStorage() {
    return StorageUserIdArray.getInstance();
  }
  
  @Override
  public Class getStorageClass() {
    return String.class;
  }
  
  @Override
  public boolean isInstance(Object storageValue) {
    return storageValue instanceof String;
  }

  /**
   * Shared zero-length array returned by newArray(0) and by StorageUserIdArray.getDefault, so
   * those callers all get one instance.
   */
  static final String[] EMPTY_ARRAY = new String[0];
  
  @Override
  public String[] newArray(int length) {
    return length != 0 ? new String[length] : StorageUserId.EMPTY_ARRAY;
  }
  
  @Override
  public String storageValueOf(Type expectedType, Object obj) {
    if (obj == null) {
      return null;
    }
    if (isInstance(obj)) {
      return (String) obj;
    }
    
    if (obj instanceof Number) {
      // intValue truncates before the lookup: 3.9 becomes 3, and a Long above Integer.MAX_VALUE
      // wraps around.
      return UserId.getUserName(((Number)obj).intValue());
    }
    
    throw storageValueOfError(expectedType, obj);
  }

  @Override
  public String validate(Object storageValue, boolean strict) {
    if (storageValue == null) {
      return null;
    }
    if (isInstance(storageValue)) {
      return (String) storageValue;
    } else if (!strict) {
      // In non-strict mode any non-String value is rendered as text through appendArrayAsString
      // instead of raising a TypeException.
      StringBuilder sb = new StringBuilder();
      appendArrayAsString(storageValue, sb, false);
      return sb.toString();
    }
    throw new TypeException(": Cannot validate type (value in wrong format).  Expected " + getStorageClass() + ", but received " + storageValue.getClass());
  }

  @Override
  public String toTypedValueStorage(Type<String> type, Object storageValue) {
    if (storageValue == null) {
      return null;
    }

    if (storageValue instanceof String) {
      return (String) storageValue;
    }

    if (storageValue instanceof Number) {
      return UserId.getUserName(((Number) storageValue).intValue());
    }

    throw new IllegalArgumentException("Invalid class: " + storageValue.getClass());
  }

  @Override
  public String fromTypedValueStorage(Type<String> type, Object typedValueStorage) {
    if (typedValueStorage == null) {
      return null;
    }

    if (typedValueStorage instanceof String) {
      return (String) typedValueStorage;
    }

    if (typedValueStorage instanceof Number) {
      return UserId.getUserName(((Number) typedValueStorage).intValue());
    }

    throw new IllegalArgumentException("Invalid class: " + typedValueStorage.getClass());
  }

  @Override
  public String deepCopyOf(String object) {
    // Strings are immutable, so the same reference serves as the copy.
    return object;
  }
}
