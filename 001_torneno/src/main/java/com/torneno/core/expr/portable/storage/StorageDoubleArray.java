/*
 * Storage for arrays of doubles that works on both boxed Double[] and primitive double[] backing
 * arrays. Element access and length check for double[] first and otherwise treat the array as
 * Object[]. storageValueOf brings Float, float and double arrays to Double[], and asParameter goes
 * the other way, producing a primitive double[] for parameters.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.portable.NumericClass;
import com.torneno.core.expr.portable.Type;

public class StorageDoubleArray extends StorageArray<Double> {

  private static final long serialVersionUID = 1L;

  private static final StorageDoubleArray INSTANCE = new StorageDoubleArray();

  /* instance */

  protected StorageDoubleArray() {}

  public static StorageDoubleArray getInstance() {
    return INSTANCE;
  }

  /* common methods */

  @Override
  public StorageDouble getComponentStorage() {
    return StorageDouble.getInstance();
  }

  @Override
  public NumericClass getNumericClass() {
    return NumericClass.DOUBLE;
  }

  @Override
  public Class getStorageClass() {
    return Double[].class;
  }

  public boolean isInstance(Object o) {
    return o instanceof Double[];
  }

  /* array */

  @Override
  public Double elementAt(Object array, int index) {
    if (array instanceof double[]) {
      // Reading a primitive element boxes it.
      return ((double[]) array)[index];
    }
    else {
      return (Double) ((Object[]) array)[index];
    }
  }

  @Override
  public void setElementAt(Object array, int index, Double element) {
    // Storing into a double[] unboxes the element, so a null element throws NullPointerException
    // there, while an Object[] accepts null.
    if (array instanceof double[]) {
      ((double[]) array)[index] = element;
    }
    else {
      ((Object[]) array)[index] = element;
    }
  }

  @Override
  public int length(Object array) {
    if (array instanceof double[]) {
      return ((double[]) array).length;
    }
    else {
      return ((Object[]) array).length;
    }
  }

  public Double[][] newArray(int size) {
    return new Double[size][];
  }

  public Double[] getDefault() {
    return StorageDouble.EMPTY_ARRAY;
  }

  /* conversion */

  @Override
  public Double[] storageValueOf(Type expectedType, Object value) {
    if (value == null)
      return null;
    // isInstance accepts only Double[], so a double[] is not returned as is but converted below.
    if (isInstance(value))
      return (Double[])value;
    if (value instanceof double[]) {
      return doubleArray((double[]) value);
    }
    if (value instanceof Float[]) {
      Float[] sourceFloats = (Float[]) value;
      int length = sourceFloats.length;
      Double[] result = new Double[length];
      for (int i = 0; i < length; i++) {
        Float sourceItem = sourceFloats[i];
        // Null Float elements stay null rather than becoming NaN.
        result[i] = sourceItem != null ? sourceItem.doubleValue() : null;
      }
      return result;
    }
    if (value instanceof float[]) {
      float[] sourceFloats = (float[]) value;
      int length = sourceFloats.length;
      Double[] result = new Double[length];
      for (int i = 0; i < length; i++) {
        // Each float widens exactly, e.g. 1.5f becomes 1.5.
        result[i] = (double) sourceFloats[i];
      }
      return result;
    }

    // Any other input is left to the base array storage's conversion.
    return super.storageValueOf(expectedType, value);
  }

  /* parameter value */

  @Override
  public Object asParameter(Type expectedType, Object storageValue) {
    if (storageValue == null)
      return null;
    if (storageValue instanceof double[]) {
      // A primitive array is already in parameter form and is returned without copying.
      return (double[]) storageValue;
    }
    if (storageValue instanceof Object[]) {
      Object[] sourceObjects = (Object[]) storageValue;
      int length = sourceObjects.length;
      double[] target = new double[length];

      for (int i = 0; i < length; i++) {
        Object sourceValue = sourceObjects[i];
        // Nulls become NaN in the primitive array, and each non-null element must be a Number,
        // e.g. {1, null, 2.5f} gives [1.0, NaN, 2.5].
        target[i] = sourceValue != null ? ((Number) sourceValue).doubleValue() : Double.NaN;
      }
      return target;
    }
    if (storageValue instanceof float[]) {
      float[] sourceFloats = (float[]) storageValue;
      int length = sourceFloats.length;
      double[] target = new double[length];

      for (int i = 0; i < length; i++) {
        target[i] = sourceFloats[i];
      }
      return target;
    }

    // Other classes, such as int[], are rejected.
    throw new IllegalArgumentException("Cannot convert to parameter type: " + storageValue.getClass());
  }

}
