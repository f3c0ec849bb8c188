/*
 * Computes the median of the numbers a script passes in. A single non-list argument is cast to a
 * number and returned as is. Any other input goes through the superclass, which hands lists to
 * evalList and from there to the static median. median drops null items and items that use
 * rejects, sorts the rest, and takes the middle item, or the mean of the two middle items when the
 * count is even.
 */
package com.torneno.core.expr.fn.stat;

import com.torneno.core.data.BigNumber;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.UniformDoubleOrBigRationalCondense;
import com.torneno.core.expr.fn.UniformFunctionParameters;
import com.torneno.core.expr.fn.vector.SortIndexList;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

public class Median extends UniformDoubleOrBigRationalCondense {
  public static final String FN_NAME = "median";

  @Override
  public Value eval(final EvalPath evalPath, final Value[] value, final AppianScriptContext context) throws ScriptException {
    // The single-scalar shortcut only applies when there is exactly one argument and it is not a
    // list. Every other shape, including one list argument, falls through to super.eval.
    Type type = value[0].getType();
    if (value.length == 1 && !type.isListType()) {
      // BIG_RATIONAL input keeps its type, and any other scalar type is cast to DOUBLE.
      Type returnType = type.equals(Type.BIG_RATIONAL) ? Type.BIG_RATIONAL : Type.DOUBLE;
      Value result = returnType.cast(value[0], context.getSession());
     Number resultNum = returnType.equals(Type.BIG_RATIONAL) ? (BigNumber) result.getValue() : (Double) result.getValue();
     // A non-null cast value that use rejects becomes 0 of the return type rather than being
     // returned. A null cast value is returned unchanged.
     return !result.isNull() && !use(resultNum) ? returnType.valueOf(0D) : result;
    }
    return super.eval(evalPath, value, context);
  }

  @Override
  public Value evalList(final Value v, final AppianScriptContext asc, final UniformFunctionParameters params) {
    return params.getReturnType().valueOf(median((Number[]) v.getValue()));
  }

  public static Number median(final Number v[]) {
    if (v == null) {
      return null;
    }
    // An empty array throws, while a null array gives null. An array whose items are all null or
    // all rejected by use throws the same exception further down.
    if (v.length == 0) {
      throw new IllegalArgumentException("Cannot perform median on empty list");
    }
    Number result = 0.0;
    SortIndexList<Number> list = new SortIndexList<Number>();
    for (Number item : v) {
      if (item != null && use(item)) {
        list.add(item);
      }
    }
    if (list.size() > 0) {
      // The entries of arr are used as positions into list. If arr orders those positions by item
      // value, its middle entries pick the middle values.
      int[] arr = list.sortIntArray();

      // Odd count example: with 3 kept items, arr.length / 2 is 1, so the item at arr[1] is
      // returned.
      if ((arr.length & 1) == 1) {
        // odd size so result is the one item
        result = list.get(arr[arr.length / 2]);
      } else {
        // even size so average (mean) of middle two items
        int rightIndex = arr.length / 2;
        // Even count example: with kept items 1, 2, 3, 4, rightIndex is 2 and leftIndex is 1, so
        // the result is (2 + 3) / 2 = 2.5.
        int leftIndex = rightIndex - 1;
        result = division(addition(
            list.get(arr[leftIndex]),
            list.get(arr[rightIndex])),
            2);
      }
    } else {
      throw new IllegalArgumentException("Cannot perform median on empty list");
    }
    return result;
  }

 @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }

}
