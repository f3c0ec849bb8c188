/*
 * Array storage whose values are ExpressionRuntimeException arrays, with
 * StorageExpressionRuntimeExceptionAtom as its component storage; like its atom, it reports itself
 * as an evaluation-error type.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.exceptions.ExpressionRuntimeException;

public final class StorageExpressionRuntimeExceptionArray extends StorageArray<ExpressionRuntimeException> {
  private static final long serialVersionUID = 1L;
  private static final StorageExpressionRuntimeExceptionArray INSTANCE = new StorageExpressionRuntimeExceptionArray();

  private StorageExpressionRuntimeExceptionArray() {}

  public static StorageExpressionRuntimeExceptionArray getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageExpressionRuntimeExceptionAtom getComponentStorage() {
    return StorageExpressionRuntimeExceptionAtom.getInstance();
  }

  @Override
  public Class getStorageClass() {
    return ExpressionRuntimeException[].class;
  }

  @Override
  public boolean isInstance(Object o) {
    return o instanceof ExpressionRuntimeException[];
  }

  @Override
  public ExpressionRuntimeException[][] newArray(int size) {
    // Only the outer dimension is allocated; each slot starts null until an inner array is stored.
    return new ExpressionRuntimeException[size][];
  }

  @Override
  public ExpressionRuntimeException[] getDefault() {
    // The default is the atom's shared empty array, not null.
    return StorageExpressionRuntimeExceptionAtom.EMPTY_ARRAY;
  }

  @Override
  public boolean isEvaluationErrorType() {
    return true;
  }
}
