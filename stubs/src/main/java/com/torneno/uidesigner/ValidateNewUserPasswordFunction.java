package com.torneno.uidesigner;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Value;

/**
 * Stand-in for the sign-in service's password policy, which this program does not host: the
 * function that validates the password chosen for a new user reports that it is not available.
 */
public class ValidateNewUserPasswordFunction extends PublicFunction {

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    throw new FunctionException("Validating a new user's password is not available: no sign-in service is configured");
  }
}
