/*
 * Array storage for lists of local-object variants. It keeps StorageVariantArray's selection,
 * update and scanning behaviour but pairs it with StorageVariantLocalObject as the component
 * storage. It asks the EvaluationEnvironment thunk for typed arrays of arrays, and reads or writes
 * their elements by plain Object[] indexing.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.portable.PortableLocalObject;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;

public final class StorageVariantLocalObjectArray extends StorageVariantArray {

  private static final long serialVersionUID = 1L;
  private static final StorageVariantLocalObjectArray INSTANCE = new StorageVariantLocalObjectArray();

  private StorageVariantLocalObjectArray() {
  }

  public static StorageVariantLocalObjectArray getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageVariantLocalObject getComponentStorage() {
    return StorageVariantLocalObject.getInstance();
  }

  @Override
  public PortableLocalObject[][] newArrayTypedValueStorage(final Type expectedType,final int size) {
    return EvaluationEnvironment.getThunk().newLocalObjectArrayArray(size);
  }

  @Override
  public Object elementAtTypedValueStorage(final Object array, final int index) {
    // The array must be an Object[]; an index outside its bounds throws
    // ArrayIndexOutOfBoundsException.
    return ((Object[])array)[index];
  }

  @Override
  public void setElementAtTypedValueStorage(
      final Object array,
      final int index,
      final Object typedValueStorageElement) {
    ((Object[])array)[index] = typedValueStorageElement;
  }
}
