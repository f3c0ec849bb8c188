/*
 * Reports whether the single argument's declared type is text and returns a boolean value. The
 * public static isText lets other code apply the same rule to a Type it already holds.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class IsText extends PublicFunction {
  public final static String FN_NAME = "istext";

  @Override
  public Value eval(EvalPath ep, Value[] params, AppianScriptContext ctx) {
    check(params, 1);
    return isText(params[0].getType()) ? Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE)
            : Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE);
  }
  
  // Check 'isText' on the passed in type, single or list
  public static boolean isText(Type type) {    
    // Only plain strings, char strings and their list forms count; any other type gives false,
    // whatever its contents.
    if (Type.STRING.equals(type))
      return true;
    if (Type.CHARSTRING.equals(type))
      return true;
    if (Type.LIST_OF_STRING.equals(type))
      return true;
    if (Type.LIST_OF_CHARSTRING.equals(type))
      return true;
    return false;
  }
}
