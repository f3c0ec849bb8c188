/*
 * Implements isdefault(), which takes exactly one argument. It returns true when the argument
 * equals the default value of its own type, so the result depends on how that type defines its
 * default.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class IsDefault extends PublicFunction {
  public static final String FN_NAME = "isdefault";

  public IsDefault() {

  }

  @Override
  public Value eval(EvalPath scriptPath, Value[] params, AppianScriptContext asc) {
    check(params, 1, 1);
    Value param = params[0];

    try {
      Value defaultValue = param.getType().getDefault();

      // The default is the receiver, so equality follows that Value's equals implementation.
      if (defaultValue.equals(param)) {
        return Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE);
      } else {
        return Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE);
      }
    } catch (InvalidTypeException e) {
      // A type whose default cannot be obtained raises a FunctionException rather than yielding
      // false.
      throw new FunctionException("Invalid type: " + e.getMessage(), e);
    }

  }
}
