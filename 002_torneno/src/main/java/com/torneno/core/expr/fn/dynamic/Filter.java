/*
 * Keeps the rows of parallel list arguments for which a rule returns true. Each column's element
 * type is resolved once. Then, for each row index, one value per column is built and passed to the
 * rule. The values of matching rows are appended to a single flat result array.
 */
package com.torneno.core.expr.fn.dynamic;

import com.torneno.common.AList;
import com.torneno.core.Constants;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.Dynamic;
import com.torneno.core.expr.rule.Rule;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;
import java.util.List;

import com.torneno.core.expr.exceptions.ScriptException;

public class Filter
    extends Dynamic
    implements Constants
{
  @Override
  public Value[] op(Rule ruleFunction,
                    Value[] params,
                    int length,
                    AppianScriptContext context)
      throws ScriptException
  {
    // The dynamic-function entry point delegates to the static filter so other code can call it
    // without an instance.
    return filter(ruleFunction, params, length, context);
  }

  public static Value[] filter(Rule ruleFunction,
                               Value[] params,
                               int length,
                               AppianScriptContext context)
      throws ScriptException
  {
    // ruleParams is reused for every row; this is safe because each row replaces every slot with
    // new Value objects, so values already added to filteredList are not altered.
    int paramsLength = params.length;
    Value[] ruleParams = new Value[paramsLength];
    Type[] typeOf = new Type[paramsLength];
    for (int j = 0; j < paramsLength; j++)
    {
      try
      {
        typeOf[j] = params[j].getType().typeOf();
      }
      catch (InvalidTypeException e)
      {
        throw new FunctionException("Invalid type: " + e, e);
      }
    }
    List<Value> filteredList = new AList<Value>();

    // length is supplied by the caller and each column array must hold at least that many
    // elements, or Array.get throws ArrayIndexOutOfBoundsException.
    for (int row = 0; row < length; row++)
    {
      for (int column = 0; column < paramsLength; column++)
      {
        Object columnValue = params[column].getValue();
        Object element = Array.get(columnValue, row);
        ruleParams[column] = typeOf[column].valueOf(element);
      }
      Value include = ruleFunction.eval(context, ruleParams);
      if (include.booleanValue())
      {
        // The result is flattened row by row: for columns [1,2] and [x,y] where only row 1 passes,
        // the result is [2, y].
        for (int i = 0; i < ruleParams.length; i++)
        {
          filteredList.add(ruleParams[i]);
        }
      }
    }
    return filteredList.toArray(new Value[filteredList.size()]);
  }

}
