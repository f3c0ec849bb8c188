/*
 * Returns the default value of a type given by its numeric id, as in default(typeId), with exactly
 * one argument.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class Default extends PublicFunction {
  public static final String FN_NAME = "default";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 1, 1);
    // The argument is cast to INTEGER first, so any value castable to an integer id is accepted.
    Value type = Type.INTEGER.cast(value[0], context.getSession());
    Integer typeId = (Integer)type.getValue();
    try {
      return Type.getType(typeId).getDefault();
    } catch (InvalidTypeException e) {
      // An unknown id surfaces as a FunctionException carrying the lookup message.
      throw new FunctionException("Invalid type: " + e.getMessage(), e);
    }
  }

}
