/*
 * Folds every argument after the first into the first with Data.prepend, one argument at a time,
 * and returns the accumulated value.
 */
package com.torneno.core.expr.fn.vector;

import com.torneno.core.Data;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class Prepend extends PublicFunction {
  public static final String FN_NAME = "prepend";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {

    check(value, 2);

    try {
      Value base = value[0];

      // Each step feeds the previous result back in as the base for the next argument.
      for (int i = 1; i < value.length; i++)
        base = Data.prepend(base, value[i], context.getSession());

      return base;
    } catch (InvalidTypeException e) {
      // Type errors from Data.prepend are rethrown as function exceptions that keep the original
      // message.
      throw new FunctionException("Invalid type: " + e.getMessage(), e);
    }
  }
}
