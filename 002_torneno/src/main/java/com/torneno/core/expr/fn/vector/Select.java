/*
 * Evaluates an index selection. The first parameter is the source and each later parameter is one
 * index; all of them go to Data.select with the context's session.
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

public class Select extends Function implements Constants {

  @Override
  public Value eval(EvalPath evalPath, Value[] parms, AppianScriptContext context) {
    check(parms, 2);

    Value[] indexes = new Value[parms.length - 1];
    // Copies parms[1..] into the index array, so select(list, 2, 3) passes indexes [2, 3]. The
    // third argument to Data.select is always null here.
    System.arraycopy(parms, 1, indexes, 0, indexes.length);

    try {
      return Data.select(parms[0], indexes, null, context.getSession());
    } catch (InvalidTypeException e) {
      throw new FunctionException("Invalid type: " + e.getMessage(), e);
    }
  }
}
