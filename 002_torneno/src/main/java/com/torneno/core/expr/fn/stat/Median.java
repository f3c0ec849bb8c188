/*
 * Computes the median of a list: the middle used item, or the mean of the two middle ones. eval
 * handles a single scalar argument itself by casting it to BIG_RATIONAL or DOUBLE, and hands every
 * other call to the inherited evaluation, which reaches evalList.
 */
package com.torneno.core.expr.fn.stat;

import com.torneno.common.AList;
import com.torneno.core.data.BigRational;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.UniformDoubleOrBigRationalCondense;
import com.torneno.core.expr.fn.UniformFunctionParameters;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class Median extends UniformDoubleOrBigRationalCondense {

  @Override
  public Value eval(EvalPath evalPath, Value[] parameters, AppianScriptContext ctx) throws ScriptException {
    // for a single scalar input, a non-null value rejected by use() becomes 0
    Type t = parameters[0].getType();
    if (parameters.length == 1 && !t.isListType()) {
      // A BIG_RATIONAL scalar keeps its exact type; any other scalar is cast to DOUBLE.
      Type resultType = t.equals(Type.BIG_RATIONAL) ? Type.BIG_RATIONAL : Type.DOUBLE; 
      Value result = resultType.cast(parameters[0], ctx.getSession());
      Number resultNum = resultType.equals(Type.BIG_RATIONAL) ? result.<BigRational>getValue() : result.<Double>getValue(); 
      
      // A null scalar skips the use() test and is returned as cast.
      if (!result.isNull() && !use(resultNum)) {
        return resultType.valueOf(0.0);
      }
      return result;
    } else {
      return super.eval(evalPath, parameters, ctx);
    }
  }

  @Override
  public Value evalList(Value left, AppianScriptContext ctx, UniformFunctionParameters args) {
    return args.getReturnType().valueOf(median(left.<Number[]> getValue()));
  }

  public static Number median(Number[] array) {
    if (array == null) {
      return null;
    }

    if (array.length == 0) {
      throw new IllegalArgumentException("Cannot perform median on empty list");
    }

    Number result = 0.0;
    AList<Number> list = new AList<Number>();
    int len = array.length;
    int i;
    for (i = 0; i < len; i++) {
      Number item = array[i];
      if (item != null && use(item)) {
        list.add(item);
      }
    }

    if (list.size() > 0) {
      // The returned indices point into list in sorted order, so list is read through them rather
      // than being reordered.
      int[] indices = list.sortIntArray();
      // Odd count: for sorted 1, 3 and 9, indices.length / 2 is 1, which gives 3.
      if ((indices.length & 1) == 1) {
        result = list.get(indices[indices.length / 2]);
      } else {
        // Even count: for sorted 1, 3, 5 and 9, i is 2, so the result is (3 + 5) / 2 = 4.
        i = indices.length / 2;
        Number a2 = (Number) list.get(indices[i - 1]);
        Number a3 = (Number) list.get(indices[i]);
        result = division(addition(a2, a3), 2);
      }
      return result;
    }

    // This is reached by a non-empty array whose items are all null or rejected by use().
    throw new IllegalArgumentException("Cannot perform median on empty list");
  }
}
