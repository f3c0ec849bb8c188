/*
 * Folds Data.prepend over the arguments, starting from the first and taking each later one in
 * order, with the session passed on each call.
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

public class Prepend extends Function implements Constants {

  @Override
  public Value eval(EvalPath path, Value[] in, AppianScriptContext asc) {
    check(in, 2);
    try {
      Value value = in[0];
      // Each step's result feeds the next, so prepend(a, b, c) computes prepend(prepend(a, b), c).
      for (int i = 1; i < in.length; i++) {
        value = Data.prepend(value, in[i], asc.getSession());
      }
      return value;
    }
    catch (InvalidTypeException ite) {
      throw new FunctionException("Invalid type: " + ite.getMessage(), ite);
    }
  }

}
