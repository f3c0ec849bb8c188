/*
 * Declares STRING for every type position of a UniformFunction. Both evalScalar and evalList
 * return the value they receive, so these methods add no conversion of their own.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.fn.UniformFunction;
import com.torneno.core.expr.fn.UniformFunctionParameters;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class ToString extends UniformFunction implements Constants {
  public ToString() throws InvalidTypeException {
    super(false, Type.STRING, Type.STRING, Type.STRING, Type.STRING);
  }

  public Value evalScalar(Value value, AppianScriptContext context, UniformFunctionParameters args) {
    return value;
  }

  public Value evalList(Value value, AppianScriptContext context, UniformFunctionParameters args) {
    return value;
  }
}
