/*
 * Implements an insert whose arguments are the target, the value, and then the index values,
 * passed to Data.insert with the session.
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

public class Insert extends Function implements Constants {

  @Override
  public Value eval(EvalPath path, Value[] in, AppianScriptContext asc) {
    check(in, 3);

    Value[] dimensions = new Value[in.length - 2];
    // The dimensions start at the third argument and run to the end, so insert(list, x, 2) passes
    // {2} as the path and x as the value. This argument order differs from Ins, although both call
    // the same method.
    System.arraycopy(in, 2, dimensions, 0, dimensions.length);
    try {
      return Data.insert(in[0], dimensions, in[1], asc.getSession());
    }
    catch (InvalidTypeException ite) {
      throw new FunctionException("Invalid type: " + ite.getMessage(), ite);
    }

  }

}
