package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/** Returns true if a value is null, false otherwise. */
public class IsNull 
  extends Function 
  implements Constants {

	@Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext asc) {
    // check number of arguments
    check(value, 1, 1);

    // get the value and determine if it is Null?
    return null != value[0] && ! value[0].isNull() ? 
        Type.BOOLEAN.valueOf(BOOLEAN_FALSE) : 
        Type.BOOLEAN.valueOf(BOOLEAN_TRUE);
  }

}
