/*
 * Returns its single argument minus one, keeping the number kind. eval looks up the foundation of
 * the argument's type, so types built on integer or double are accepted, and subtracts 1 as an int
 * or a double; any other foundation, or a failure to resolve one, ends in a FunctionException.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class Predecessor extends PublicFunction {
  public static final String FN_NAME = "predecessor";

  @Override
  public Value eval(final EvalPath evalPath, final Value[] args, AppianScriptContext asc) {
    nullCheck(args, 1, 1);

    Type type = args[0].getType();

    try {
      Type foundation = type.getFoundation();

      if (foundation.equals(Type.INTEGER)) {
        Integer i = (Integer)args[0].getValue();
        return Type.INTEGER.valueOf(i - 1);
      }
      if (foundation.equals(Type.DOUBLE)) {
        Double d = (Double)args[0].getValue();
        return Type.DOUBLE.valueOf(d - 1d);
      }
    } catch (InvalidTypeException e) {
      throw new FunctionException("Could not obtain foundation of type " + type + ": " + e.getMessage(), e);
    }

    // Reached only when the foundation is neither integer nor double, for example with a string
    // argument.
    throw new FunctionException("Invalid type for predecessor (" + type + ")");
  }
}
