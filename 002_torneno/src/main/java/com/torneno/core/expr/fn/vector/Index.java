/*
 * Implements an index lookup that delegates to Data.select with the session, turning
 * InvalidTypeException into a FunctionException.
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

public class Index extends Function implements Constants {
  @Override
  public Value eval(EvalPath path, Value[] in, AppianScriptContext asc) {
    check(in, 2);
    // With three or more arguments, the middle ones form the index path and the last is passed as
    // the final argument of Data.select. For index(list, 1, 2, d), the path is {1, 2} and d fills
    // that slot.
    if (in.length >= 3) {
      Value[] dimensions = new Value[in.length - 2];
      System.arraycopy(in, 1, dimensions, 0, dimensions.length);
      try {
        return Data.select(in[0], dimensions, in[in.length - 1], asc.getSession());
      }
      catch (InvalidTypeException ite) {
        throw new FunctionException("Invalid type: " + ite.getMessage(), ite);
      }
    }

    // With exactly two arguments, the second is the only index and null fills the last slot.
    try {
      return Data.select(in[0], new Value[] { in[1] }, null, asc.getSession());
    }
    catch (InvalidTypeException ite) {
      throw new FunctionException("Invalid type: " + ite.getMessage(), ite);
    }

  }

}
