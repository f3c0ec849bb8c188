/*
 * Reads and writes elements of integer arrays held in several physical forms: Integer[], int[], a
 * generic Object[] of numbers, and, for typed-value storage, Long[] and long[] as well. The
 * element and length accessors test the concrete array class in turn and finally cast to Object[],
 * so an unrelated array such as double[] fails with ClassCastException. Primitive arrays cannot
 * hold null, so writes into int[] or long[] store Integer.MIN_VALUE, the null marker used by
 * StorageInteger, which supplies per-element behaviour through getComponentStorage. storageValueOf
 * normalises inputs to Integer[], while asParameter produces int[].
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.portable.NumericClass;
import com.torneno.core.expr.portable.Type;

public class StorageIntegerArray extends StorageArray<Integer> {
  private static final long serialVersionUID = 1L;
  /**
   * Shared singleton, returned by getInstance and by StorageInteger.getArrayStorage.
   */
  private final static StorageIntegerArray INSTANCE = new StorageIntegerArray();

  protected StorageIntegerArray() {

  }

  public static StorageIntegerArray getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageInteger getComponentStorage() {
    return StorageInteger.getInstance();
  }

  @Override
  public NumericClass getNumericClass() {
    return NumericClass.INTEGER;
  }

  @Override
  public Class getStorageClass() {
    return Integer[].class;
  }

  @Override
  public boolean isInstance(Object o) {
    return o instanceof Integer[];
  }

  @Override
  public Integer elementAt(Object array, int index) {
    if (array instanceof Integer[]) {
      Integer[] typedArray = (Integer[]) array;
      return typedArray[index];
    }
    if (array instanceof int[]) {
      return ((int[]) array)[index];
    }
    Object[] untypedArray = (Object[]) array;
    Object element = untypedArray[index];
    if (element instanceof Integer) {
      return (Integer) element;
    }
    if (element instanceof Number) {
      return ((Number) element).intValue();
    }
    return null;
  }

  @Override
  public Object elementAtTypedValueStorage(Object array, int index) {
    if (array instanceof Long[]) {
      Long[] longArray = (Long[]) array;
      return longArray[index];
    }
    if (array instanceof Integer[]) {
      Integer[] integerArray = (Integer[]) array;
      Integer element = integerArray[index];
      return element != null ? element.longValue() : null;
    }
    if (array instanceof int[]) {
      return (long) ((int[]) array)[index];
    }
    if (array instanceof long[]) {
      return ((long[]) array)[index];
    }
    Object[] untypedArray = (Object[]) array;
    Object element = untypedArray[index];
    if (element instanceof Long) {
      return (Long) element;
    }
    if (element instanceof Number) {
      return ((Number) element).longValue();
    }
    return null;
  }

  @Override
  public void setElementAt(Object array, int index, Integer element) {
    if (array instanceof Integer[]) {
      Integer[] integerArray = (Integer[]) array;
      integerArray[index] = element;
    }
    // int[] cannot hold null, so a null element is stored as MIN_VALUE.
    if (array instanceof int[]) {
      int[] primitiveIntArray = (int[]) array;
      primitiveIntArray[index] = element != null ? element : Integer.MIN_VALUE;
      return;
    }
    // Generic arrays store the element as given, null included.
    Object[] untypedArray = (Object[]) array;
    untypedArray[index] = element;
  }

  @Override
  public void setElementAtTypedValueStorage(
    Object array,
    int index,
    Object typedValueStorageElement) {
    // Null handling depends on the target array. Long[] keeps null, while Integer[], long[] and
    // int[] get MIN_VALUE, so reading that slot back through elementAtTypedValueStorage gives
    // -2147483648L rather than null.
    if (array instanceof Long[]) {
      Long[] longArray = (Long[]) array;
      longArray[index] =
        typedValueStorageElement != null ? ((Number) typedValueStorageElement).longValue() : null;
      return;
    }
    if (array instanceof Integer[]) {
      Integer[] intArray = (Integer[]) array;
      intArray[index] =
        typedValueStorageElement != null ? ((Number) typedValueStorageElement).intValue()
          : Integer.MIN_VALUE;
      return;
    }
    if (array instanceof long[]) {
      long[] primitiveLongArray = (long[]) array;
      primitiveLongArray[index] =
        typedValueStorageElement != null ? ((Number) typedValueStorageElement).longValue()
          : Integer.MIN_VALUE;
      return;
    }
    if (array instanceof int[]) {
      int[] primitiveIntArray = (int[]) array;
      primitiveIntArray[index] =
        typedValueStorageElement != null ? ((Number) typedValueStorageElement).intValue()
          : Integer.MIN_VALUE;
      return;
    }
    Object[] untypedArray = (Object[]) array;
    untypedArray[index] = typedValueStorageElement;
  }

  @Override
  public int length(Object array) {
    // int[] is the only primitive form checked here; every other array is read as Object[].
    if (array instanceof int[]) {
      return ((int[]) array).length;
    }
    return ((Object[]) array).length;
  }

  @Override
  public int lengthTypedValueStorage(Object array) {
    // The typed-value form also accepts long[], matching the arrays setElementAtTypedValueStorage
    // writes.
    if (array instanceof int[]) {
      return ((int[]) array).length;
    }
    if(array instanceof long[]) {
      return ((long[])array).length;
    }
    return ((Object[]) array).length;
  }

  @Override
  public Integer[][] newArray(int size) {
    // Only the outer array is allocated; each inner array starts as null.
    return new Integer[size][];
  }

  @Override
  public Integer[] getDefault() {
    // The default is the shared empty array from StorageInteger, not a fresh one.
    return StorageInteger.EMPTY_ARRAY;
  }

  @Override
  public Integer[] storageValueOf(Type expectedType, Object value) {
    if (value == null) {
      return null;
    }
    if (isInstance(value)) {
      return (Integer[]) value;
    }
    if (value instanceof int[]) {
      return intArray((int[]) value);
    }
    if (value instanceof Long[]) {
      Long[] source = (Long[]) value;
      int length = source.length;
      Integer[] result = new Integer[length];
      for (int i = 0; i < length; i++) {
        Long sourceItem = source[i];
        result[i] = sourceItem != null ? sourceItem.intValue() : null;
      }
      return result;
    }
    if (value instanceof long[]) {
      long[] longSource = (long[]) value;
      int length = longSource.length;
      Integer[] result = new Integer[length];
      for (int i = 0; i < length; i++) {
        result[i] = (int)longSource[i];
      }
      return result;
    }
    // Forms not listed above are left to the superclass conversion.
    return super.storageValueOf(expectedType, value);
  }

  @Override
  public Object asParameter(Type expectedType, Object storageValue) {
    // Produces a primitive int[]. An int[] passes through unchanged, null elements of an Object[]
    // become MIN_VALUE, and other elements are narrowed with intValue.
    if (storageValue == null) {
      return null;
    } else if (storageValue instanceof int[]) {
      return (int[]) storageValue;
    } else if (storageValue instanceof Object[]) {
      Object[] source = (Object[]) storageValue;
      int length = source.length;
      int[] target = new int[length];
      for (int i = 0; i < length; i++) {
        Object sourceValue = source[i];
        target[i] = sourceValue != null ? ((Number) sourceValue).intValue() : Integer.MIN_VALUE;
      }
      return target;
    } else if (storageValue instanceof long[]) {
      long[] longSource = (long[]) storageValue;
      int length = longSource.length;
      int[] target = new int[length];
      for (int i = 0; i < length; i++) {
        target[i] = (int) longSource[i];
      }
      return target;
    }
    throw new IllegalArgumentException(
      "Cannot convert to parameter type: " + storageValue.getClass());
  }
}
