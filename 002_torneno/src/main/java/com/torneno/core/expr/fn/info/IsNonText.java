package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/** Returns true if a type is anything but a text type, false otherwise. */
public class IsNonText 
  extends Function 
  implements Constants {

	@Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext asc) {
    // check number of arguments
    check(value, 1);

    // check if the value is of a text type, and toggle the value
    return ! IsText.isText(value[0].getType()) ? 
        Type.BOOLEAN.valueOf(BOOLEAN_TRUE) : 
        Type.BOOLEAN.valueOf(BOOLEAN_FALSE);
  }

}
