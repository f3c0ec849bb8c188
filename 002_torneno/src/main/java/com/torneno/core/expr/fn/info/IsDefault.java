package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/** Returns true if a value is the same as the default value of its type, otherwise set to false */
public class IsDefault 
  extends Function 
  implements Constants {

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext asc) {
    // check number of arguments
    check(value, 1, 1);

    // get the value
    Value check = value[0];

    // determine the default value of this type
    // and check if the check argument is the default value
    try {
      // Equality with the type's own default decides the result; a failure to resolve the type
      // becomes a FunctionException.
      Type type = check.getType();
      Value vDefault = type.getDefault();
      return vDefault.equals(check) ? Type.BOOLEAN.valueOf(BOOLEAN_TRUE) : Type.BOOLEAN.valueOf(BOOLEAN_FALSE);
    } catch (InvalidTypeException ite) {
      // unsupported types throw a runtime exception
      throw new FunctionException("Invalid type: " + ite.getMessage(), ite);
    }
  }
}
