/*
 * Counts the items that satisfy a criteria, which is built from the string form of the second
 * argument. A list first argument is tested item by item. Any other value is tested once, so the
 * result is 0 or 1.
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

public class CountIf extends PublicFunction {

  public static final String FN_NAME = "countif";

  @Override
  @SuppressWarnings("rawtypes")
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {

    // Exactly two arguments are required, checked through nullCheck.
    nullCheck(value, 2, 2);
    Criteria criteria = new Criteria(value[1].toString(context.getSession()), context.getExpressionEnvironment());

    Value data = value[0];
    Type type = data.getType();

    int count = 0;

    try {
      if (type.isListType()) {
        Type typeOf = type.typeOf();

        int length = data.getLength();
        for( int i = 0; i < length; i++) {
          Object item = data.getElementAt(i);
          // Each raw element is wrapped with the list's item type before it is tested. For {3, 5,
          // 8} with a criteria that matches 5 and 8, the count is 2.
          Value compare = typeOf.valueOf(item);
          if(criteria.eval(compare, context)) {
            count++;
          }
        }
      } else {
        if (criteria.eval(data, context)) {
          count++;
        }
      }
    } catch (InvalidTypeException e) {
      throw new FunctionException("Invalid type: " + e.getMessage(), e);
    }

    return Type.INTEGER.valueOf(Integer.valueOf(count));
  }

}
