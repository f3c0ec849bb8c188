package com.torneno.core.expr.tree;

import com.torneno.core.expr.portable.PortableArray;
import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * Holds the two operands of a binary operator with their element type and result type. Operands
 * are padded to a common length when the result is a list.
 */
public class OperatorResult {

  private Type returnType;
  private Type objectType;
  private Object x;
  private Object y;
  private boolean listType;

  /**
   * New instance.
   *
   * @param objectType - The type of the values of x and y
   */
  public OperatorResult(Type returnType, Type objectType, Object x, Object y)
      throws InvalidTypeException {
    this.returnType = returnType;

    this.x = x;
    this.y = y;
    // List types are reduced to their element type so the arrays built in extend hold elements.
    if (objectType.isListType()) {
      this.objectType = objectType.typeOf();
    } else {
      this.objectType = objectType;
    }

    if (returnType.isListType()) {
      extend();
      listType = true;
    } else {
      listType = false;
    }
  }

  public Object getX() {
    return x;
  }

  public Object getY() {
    return y;
  }

  public Type getObjectType() {
    return objectType;
  }

  public Type getReturnType() {
    return returnType;
  }

  public boolean isListType() {
    return listType;
  }

  /**
   * Pads the shorter list to the longer list's length. A non-array operand (getLength throws
   * IllegalArgumentException) counts as length 1 and is left as is. A null operand counts as a
   * length-1 list.
   */
  public void extend() {

    boolean xList = true;
    boolean yList = true;
    int xl = 1;
    int yl = 1;

    if (x != null) {
      try {
        xl = PortableArray.getLength(x);
      } catch (IllegalArgumentException e) {
        xList = false;
      }
    }

    if (y != null) {
      try {
        yl = PortableArray.getLength(y);
      } catch (IllegalArgumentException e) {
        yList = false;
      }
    }

    // Example: x = [1, 2] with y of length 5 gives x = [1, 2, 1, 2, 1]. An empty Integer list
    // against a scalar becomes [0].
    int max = Math.max(xl, yl);

    if (xList && xl < max) {
      x = extend(x, xl, max);
    }
    if (yList && yl < max) {
      y = extend(y, yl, max);
    }
  }

  private Object extend(Object arrayToExtend, int currentLength, int newLength) {
    Object[] temp = objectType.getStorage().newArray(newLength);

    // A null operand yields an array of nulls of the new length, since nothing is copied or
    // filled.
    if (arrayToExtend != null) {
      System.arraycopy(arrayToExtend, 0, temp, 0, currentLength);

      // We have data in the array, and now we'll fill it with its own elements in a wrap-around
      // fashion
      if (currentLength != 0) {
        for (int i = currentLength; i < newLength; i++) {
          // Repeats the existing elements in wrap-around order.
          temp[i] = PortableArray.get(arrayToExtend, i % currentLength);
        }
      } else {
        // No data in this array: fill it with the empty filler value for its component type

        final Object fillValue = getEmptyFillerValue(temp.getClass().getComponentType());
        for (int i = currentLength; i < newLength; i++) {
          temp[i] = fillValue;
        }
      }
    }
    return temp;
  }

  private static final Integer INTEGER_ZERO = 0;
  private static final Double DOUBLE_ZERO = 0.0;

  /**
   * Returns the value that should be used to fill in a null value in an integer or double array. The
   * only type of arrays that supported at this point is Integer and Double array.
   */
  private Object getEmptyFillerValue(Class<?> componentType) {
    if (Integer.class.equals(componentType)) {
      return INTEGER_ZERO;
    }

    if (Double.class.equals(componentType)) {
      return DOUBLE_ZERO;
    }
    // Component types other than Integer and Double are filled with null.
    return null;
  }
}
