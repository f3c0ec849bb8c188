/*
 * Storage for deferred values that cannot be indexed: delete, insert, select and update each throw
 * IllegalArgumentException. fromTypedValueStorage returns its input unchanged. Callers reach it
 * through the single instance from getInstance.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.UpdateMode;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.tree.Select;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public final class StorageDeferred extends StorageObjectNull {

  private static final long serialVersionUID = 1L;

  private static final StorageDeferred INSTANCE = new StorageDeferred();

  private StorageDeferred() {}

  public static StorageDeferred getInstance() {
    return INSTANCE;
  }

  @Override
  protected Value<Object> doDelete(Value<Object> value, Value[] index, Session session) {
    throw new IllegalArgumentException("Invalid index: Cannot index into Deferred");
  }

  @Override
  protected Value doInsert(Value<Object> value, Value[] indices, Value assignValue, Session session) {
    throw new IllegalArgumentException("Invalid index: Cannot index into Deferred");
  }

  @Override
  protected Value doSelect(Value<Object> value, Select.SelectIndex[] indices, Value defaultValue, Session session, boolean isInsideSysRule) {
    // Only select is given a default value, and it passes that value to FallbackToDefault before
    // the index error is thrown, so a caller-supplied default is signalled first.
    FallbackToDefault.signalIfNotNull(defaultValue);
    throw new IllegalArgumentException("Invalid index: Cannot index into Deferred");
  }

  @Override
  protected Value doUpdate(Value value, Value[] idx, Value assignValue, UpdateMode updateMode, Session session)
      throws InvalidTypeException {
    throw new IllegalArgumentException("Invalid index: Cannot index into Deferred");
  }

  @Override
  public Object fromTypedValueStorage(Type<Object> expectedType, Object typedValueStorage) {
    // No conversion is applied; whatever object is given comes back as is.
    return typedValueStorage;
  }
}
