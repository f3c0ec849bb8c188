package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/** Returns true if a type is Boolean or List of Boolean, false otherwise. */
public class IsLogical
  extends Function 
  implements Constants {

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext asc) {
    // check number of arguments
    check(value, 1);

    // check if the value is of type boolean
    Value check = value[0];
    Type type = check.getType();

    return isBoolean(type) ? 
        Type.BOOLEAN.valueOf(BOOLEAN_TRUE) : 
        Type.BOOLEAN.valueOf(BOOLEAN_FALSE);
  }

  public static boolean isBoolean(Type t) {
    // Only these two exact types count; a Variant or any other type gives false.
    return Type.BOOLEAN.equals(t) ? true : Type.LIST_OF_BOOLEAN.equals(t);
  }

}
