/*
 * Adds up the values that satisfy a criteria string and returns the total as a double. The first
 * argument is the data and the second is the criteria text, which is parsed into a Criteria. A
 * list is tested item by item, while a single value is tested as a whole; for {1, 5, 9} with
 * criteria that match 5 and 9, the result is 14.0.
 */
package com.torneno.core.expr.fn.dynamic;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Criteria;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class SumIf extends PublicFunction {
  public static final String FN_NAME = "sumif";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    nullCheck(value, 2, 2);
    Criteria c = new Criteria(value[1].toString(context.getSession()), context.getExpressionEnvironment());
    final Value data = value[0];
    final Type type = data.getType();
    // The sum starts at 0, so no matches or an empty list give 0.0.
    double sum = 0;
    try {
      if (type.isListType()) {
        final Type typeOf = type.typeOf();
        final int length = data.getLength();
        for (int i = 0; i < length; i++) {
          final Object item = data.getElementAt(i);
          // Each raw element is rewrapped as a value of the list's element type before the
          // criteria tests it.
          final Value compare = typeOf.valueOf(item);
          if (c.eval(compare, context)) {
            sum += compare.doubleValue();
          }
        }
      }
      else {
        if (c.eval(data,context)) {
          sum+= data.doubleValue();
        }
      }
    }
    catch(InvalidTypeException e) {
      throw new FunctionException("Invalid type: " + e.getMessage(), e);
    }

    return Type.DOUBLE.valueOf(sum);
  }
}
