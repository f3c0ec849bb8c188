/*
 * Runs the ins function: the first argument is the target, the arguments between the first and the
 * last are the positions, and the last argument is the item to insert. The insertion itself is
 * done by Data.insert, and type errors come back as FunctionException.
 */
package com.torneno.core.expr.fn.vector;

import com.torneno.core.Data;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class Ins extends PublicFunction {
  public static final String FN_NAME = "ins";

  public Ins() {}

  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {

    check(value, 3);

    Value arg[] = new Value[value.length - 2];
    // For example, with 4 arguments (list, 2, 3, item), positions 1 and 2 are copied, and
    // value.length - 1 picks out item.
    System.arraycopy(value, 1, arg, 0, arg.length);

    try {
      return Data.insert(value[0], arg, value[value.length - 1], context.getSession());
    }
    catch (InvalidTypeException e) {
      throw new FunctionException("Invalid type: " + e.getMessage(), e);
    }
  }
}
