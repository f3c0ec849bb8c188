/*
 * Writes a new value into a structure at a path of indexes through Data.update and returns the
 * value that call produces.
 */
package com.torneno.core.expr.fn.vector;

import com.torneno.core.Constants;
import com.torneno.core.Data;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class Update extends Function implements Constants {

  @Override
  public Value eval(EvalPath evalPath, Value[] parms, AppianScriptContext context) {
    check(parms, 3);
    // The middle parameters form the path and the last one is the new value. For example,
    // update(list, 2, 5, x) passes indexes [2, 5] and value x.
    Value[] indexes = new Value[parms.length - 2];
    System.arraycopy(parms, 1, indexes, 0, indexes.length);
    try {
      return Data.update(parms[0], indexes, parms[parms.length - 1], context.getSession());
    } catch (InvalidTypeException e) {
      throw new FunctionException("Invalid type: " + e.getMessage(), e);
    }
  }
}
