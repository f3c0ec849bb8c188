/*
 * Implements an insert whose arguments are the target, then one or more index values, then the
 * value, all passed to Data.insert with the session.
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

public class Ins extends Function implements Constants {

  @Override
  public Value eval(EvalPath path, Value[] in, AppianScriptContext asc) {
    check(in, 3);

    // The dimensions are every argument between the first and the last, so for ins(list, 2, x) the
    // path is {2} and x is passed as the value.
    Value[] dimensions = new Value[in.length - 2];
    System.arraycopy(in, 1, dimensions, 0, dimensions.length);
    try {
      return Data.insert(in[0], dimensions, in[in.length - 1], asc.getSession());
    }
    catch (InvalidTypeException ite) {
      throw new FunctionException("Invalid type: " + ite.getMessage(), ite);
    }

  }

}
