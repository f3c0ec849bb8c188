/*
 * Storage handler for arrays of activity class parameters, whose elements use
 * StorageActivityClassParameter. Apart from getInstance and getComponentStorage, every operation
 * is forwarded on each call to the array storage that EvaluationEnvironment.getThunk() supplies,
 * so behavior depends on that thunk at call time.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;

/**
 * Storage for an array of activity class parameters;
 * its components use {@link StorageActivityClassParameter}
 */
public class StorageActivityClassParameterArray extends StorageArray {
  private static final long serialVersionUID = 1L;
  private static final StorageActivityClassParameterArray INSTANCE = new StorageActivityClassParameterArray();

  /**
   * Protected so the class can be extended; the shared instance below is the one returned by
   * getInstance and by StorageActivityClassParameter.getArrayStorage.
   */
  protected StorageActivityClassParameterArray() {}

  public static StorageActivityClassParameterArray getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageActivityClassParameter getComponentStorage() {
    return StorageActivityClassParameter.getInstance();
  }

  private static StorageArray getDispatch() {
    // Resolved per call rather than cached, so each forwarded method acts on whatever array
    // storage the current thunk returns.
    return EvaluationEnvironment.getThunk().getStorageActivityClassParameterArray();
  }

  @Override
  public Class getStorageClass() {
    return getDispatch().getStorageClass();
  }

  @Override
  public boolean isInstance(Object o) {
    return getDispatch().isInstance(o);
  }

  @Override
  public Object elementAt(Object array, int index) {
    return getDispatch().elementAt(array, index);
  }

  @Override
  public void setElementAt(Object array, int index, Object element) {
    getDispatch().setElementAt(array, index, element);
  }

  @Override
  public Object elementAtTypedValueStorage(Object array, int index) {
    return getDispatch().elementAtTypedValueStorage(array, index);
  }

  @Override
  public void setElementAtTypedValueStorage(Object array, int index, Object element) {
    getDispatch().setElementAtTypedValueStorage(array, index, element);
  }

  @Override
  public Object[][] newArray(int size) {
    return getDispatch().newArray(size);
  }

  @Override
  public Object[][] newArrayTypedValueStorage(Type expectedType, int size) {
    // The forwarded result is cast to Object[][]; a result of any other array shape fails here
    // with ClassCastException.
    return (Object[][]) getDispatch().newArrayTypedValueStorage(expectedType, size);
  }

  @Override
  public Object[] getDefault() {
    // The default array also comes from the thunk's storage, unlike StorageActorArray, which
    // returns a fixed empty array.
    return getDispatch().getDefault();
  }
  
  @Override
  public Object[] storageValueOf(Type expectedType, Object value) {
    return getDispatch().storageValueOf(expectedType, value);
  }

  @Override
  public Object fromTypedValueStorage(Type expectedType, Object typedValueStorage) {
    return  getDispatch().fromTypedValueStorage(expectedType, typedValueStorage);
  }

  @Override
  public Object toTypedValueStorage(Type expectedType, Object storageValue) {
    return getDispatch().toTypedValueStorage(expectedType, storageValue);
  }

}
