/*
 * Returns one less than a single integer or double argument, choosing by the type's foundation so
 * derived types are accepted, though the result carries the plain integer or double type.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * Given a type and value, return the previous value of that type.
 */
public class Predecessor extends Function implements Constants {

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    // Validates the argument array with bounds of one and one before value[0] is read.
    nullCheck(value, 1, 1);

    Type type = value[0].getType();
    try {
      Type foundation = type.getFoundation();

      if (foundation.equals(Type.INTEGER)) {
        // int arithmetic wraps, so Integer.MIN_VALUE becomes Integer.MAX_VALUE.
        return Type.INTEGER.valueOf(Integer.valueOf(((Integer) value[0].getValue()).intValue() - 1));
      }

      if (foundation.equals(Type.DOUBLE)) {
        return Type.DOUBLE.valueOf(Double.valueOf(((Double) value[0].getValue()).doubleValue() - 1.0));
      }

      throw new FunctionException("Invalid type for predecessor (" + type + ")");
    } catch (InvalidTypeException cause) {
      // A failure to resolve the foundation is rethrown as a FunctionException that keeps the
      // cause.
      throw new FunctionException("Could not obtain foundation of type " + type + ": "
          + cause.getMessage(), cause);
    }
  }
}
