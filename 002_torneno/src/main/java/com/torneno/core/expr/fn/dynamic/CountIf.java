/*
 * Counts how many items of the first argument satisfy a criteria built from the text of the second
 * argument. A non-list first argument is treated as a single item.
 */
package com.torneno.core.expr.fn.dynamic;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Criteria;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

public class CountIf extends Function implements Constants {

  @Override
  public Value eval(EvalPath evalPath, Value[] values, AppianScriptContext context) throws ScriptException {
    nullCheck(values, 2, 2);
    Criteria criteria = new Criteria(values[1].toString(context.getSession()));
    Value data = values[0];
    Type type = data.getType();
    int count = 0;
    try {
      if (type.isListType()) {
        Object array = data.getValue();
        Type typeOf = type.typeOf();
        int length = Array.getLength(array);
        // Each raw array element is wrapped with the list's element type before testing, and an
        // empty list returns 0.
        for (int i = 0; i < length; i++) {
          Object item = Array.get(array, i);
          Value compare = typeOf.valueOf(item);
          if (criteria.eval(compare, context)) {
            count++;
          }
        }
      } else {
        // A single value yields a count of either 0 or 1.
        if (criteria.eval(data, context)) {
          count++;
        }
      }
    } catch (InvalidTypeException e) {
      throw new FunctionException("Invalid type: " + e.getMessage(), e);
    }
    return Type.INTEGER.valueOf(count);
  }
}
