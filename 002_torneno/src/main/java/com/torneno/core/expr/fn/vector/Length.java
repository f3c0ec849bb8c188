package com.torneno.core.expr.fn.vector;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

public class Length extends Function implements Constants {

  private boolean excludeNulls;

  /**
   * excludeNulls decides whether items equal to the type's null value are counted.
   */
  public Length(boolean excludeNulls) {
    this.excludeNulls = excludeNulls;
  }

  @Override
  public Value eval(EvalPath path, Value[] in, AppianScriptContext asc) {
    nullCheck(in, 1);
    try {
      return Type.INTEGER.valueOf(length(in, excludeNulls));
    }
    catch (InvalidTypeException ite) {
      throw new FunctionException("Invalid type: " + ite.getMessage(), ite);
    }
  }

  public static int length(final Value[] in, boolean excludeNulls) throws InvalidTypeException {
    final Value firstVal = in[0];
    final Type baseType = firstVal.getType();
    // A single non-list argument always counts as 1, even when null and excludeNulls is set.
    if (in.length == 1 && !baseType.isListType()) {
      return 1;
    }

    // Every argument must have exactly the first argument's type. A mix raises
    // InvalidTypeException, which eval turns into a FunctionException.
    for (int i = 0; i < in.length; i++) {
      if (!in[i].getType().equals(baseType)) {
        throw new InvalidTypeException("All types passed to function must be identical");
      }
    }

    int size = 0;
    // For scalars, each argument counts as one item.
    if (!baseType.isListType()) {
      Value nullVal = baseType.valueOf(baseType.nullOf());
      for (int i = 0; i < in.length; i++) {
        if (!excludeNulls || !nullVal.equals(in[i])) {
          size++;
        }
      }
    }
    else {

      // For lists, the result is the sum of the lengths: lists of 3 and 2 items give 5. When
      // excluding nulls, each element is compared with the component type's null.
      final Type comp = baseType.typeOf();
      Value nullVal = comp.valueOf(comp.nullOf());
      for (int i = 0; i < in.length; i++) {
        final Value vals = in[i];
        final Object valsObj = vals.getValue();
        final int compLength = Array.getLength(valsObj);
        if (!excludeNulls) {
          size += compLength;
        }
        else {
          for (int j = 0; j < compLength; j++) {
            Object calc = Array.get(valsObj, j);
            Value calcValue = comp.valueOf(calc);
            if (!nullVal.equals(calcValue)) {
              size++;
            }
          }
        }
      }
    }
    return size;
  }

}
