/*
 * Reports whether the single argument's declared type is numeric and returns a boolean value. The
 * public static isNumber lets other code apply the same numeric-type rule to a Type it already
 * holds.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * isnumber
 */
public class IsNumber extends PublicFunction {
  public final static String FN_NAME = "isnumber";

  @Override
  public Value eval(EvalPath ep, Value[] params, AppianScriptContext ctx) {
    check(params, 1);
    // The test looks only at the value's type, not its contents, so a text argument such as "5"
    // yields false.
    return isNumber(params[0].getType()) ? Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE)
            : Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE);
  }

  // Check 'isNumber' on the passed in type, single or list
  public static boolean isNumber(Type type) {
    // Only these six types, the three numeric kinds and their list forms, return true; any other
    // type returns false.
    if (Type.INTEGER.equals(type))
      return true;
    if (Type.DOUBLE.equals(type))
      return true;
    if (Type.BIG_RATIONAL.equals(type))
      return true;
    if (Type.LIST_OF_INTEGER.equals(type))
      return true;
    if (Type.LIST_OF_DOUBLE.equals(type))
      return true;
    if (Type.LIST_OF_BIG_RATIONAL.equals(type))
      return true;
    return false;
  }

}
