package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/** Returns true if a value is a Number, false otherwise. */
public class IsNumber 
  extends Function 
  implements Constants {

	@Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext asc) {
    // check number of arguments
    check(value, 1);

    // check if the argument is a supported number type
    return isNumber(value[0].getType()) ?
        Type.BOOLEAN.valueOf(BOOLEAN_TRUE) : 
        Type.BOOLEAN.valueOf(BOOLEAN_FALSE);
	  }

  /**
   * Only Integer, Double and BigRational, single or list, count as numbers; any other type gives
   * false.
   */
  public static boolean isNumber(Type type) {
    if (Type.INTEGER.equals(type)) return true;
    if (Type.DOUBLE.equals(type)) return true;
    if (Type.BIG_RATIONAL.equals(type)) return true;
    if (Type.LIST_OF_INTEGER.equals(type)) return true;
    if (Type.LIST_OF_DOUBLE.equals(type)) return true;
    return Type.LIST_OF_BIG_RATIONAL.equals(type);
  }
}
