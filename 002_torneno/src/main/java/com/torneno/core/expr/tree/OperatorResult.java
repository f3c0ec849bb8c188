/*
 * Holds the two operands of an operator together with its return type and operand element type.
 * When the return type is a list, the constructor immediately stretches the shorter array operand
 * to the length of the longer one, so callers can pair elements by index. Getters expose the
 * possibly replaced operands.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

public class OperatorResult {

  private Type returnType;
  private Type objectType;
  private Object x;
  private Object y;
  private boolean listType;

  public OperatorResult(Type returnType, Type objectType, Object x, Object y) 
  throws InvalidTypeException {
    this.returnType = returnType;
    this.x = x;
    this.y = y;

    // For a list operand type the element type is stored, so callers work per element.
    if (objectType.isListType()) {
      this.objectType = objectType.typeOf();
    }
    else {
      this.objectType = objectType;
    }

    // Extension runs only for list results, so scalar operations keep their operands exactly as
    // passed.
    if (returnType.isListType()) {
      extend();
      listType = true;
    }
    else {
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

  public void extend() {
    boolean xList = true;
    boolean yList = true;

    int xl = 1;
    int yl = 1;

    // Array.getLength throws IllegalArgumentException for a non-array. That marks a scalar, which
    // counts as length 1 and is never replaced. A null operand also counts as length 1 but stays
    // eligible for extension.
    if (x != null) {
      try {
        xl = Array.getLength(x);
      }
      catch (IllegalArgumentException e) {
        xList = false;
      }
    }

    if (y != null) {
      try {
        yl = Array.getLength(y);
      }
      catch (IllegalArgumentException e) {
        yList = false;
      }
    }

    int max = Math.max(xl, yl);

    // Only the shorter array operand is replaced. For example, x = {1, 2} and y of length 5 turn x
    // into {1, 2, 1, 2, 1}.
    if (xList && xl < max) {
      x = extend(x, y, xl, max);
    }

    if (yList && yl < max) {
      y = extend(y, x, yl, max);
    }
  }

  private Object extend(Object arrayToExtend, Object otherArray, int currentLength, int newLength) {
    Class<?> componentType = arrayToExtend != null ? arrayToExtend.getClass().getComponentType() : 
                                                   otherArray.getClass().getComponentType();
    Object temp = Array.newInstance(componentType, newLength);
    if (arrayToExtend != null) {
      System.arraycopy(arrayToExtend, 0, temp, 0, currentLength);
      // Existing elements repeat cyclically through i % currentLength. An empty array cannot cycle
      // and is padded with a filler value instead.
      if (currentLength != 0) {
        for(int i = currentLength; i < newLength; i ++) {
          Array.set(temp, i, Array.get(arrayToExtend, i % currentLength));
        }
      } else {
        // The filler is 0 for Integer arrays, 0.0 for Double arrays, and null for any other
        // component type. A null operand takes the other array's component type and stays all
        // nulls.
        Object fillValue = getEmptyFillerValue(componentType);
        for(int i = currentLength; i < newLength; i ++) {
          Array.set(temp, i, fillValue);
        }
      }
    }
    return temp;
  }

  private static final Integer INTEGER_ZERO = 0;
  private static final Double DOUBLE_ZERO = 0.0;
  private Object getEmptyFillerValue(final Class<?> componentType) {
    if (Integer.class.equals(componentType)) {
      return INTEGER_ZERO;
    }
    else if (Double.class.equals(componentType)) {
      return DOUBLE_ZERO;
    }
    return null;
  }
}
