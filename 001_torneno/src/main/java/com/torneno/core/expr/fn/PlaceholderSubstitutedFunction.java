package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

/**
 * Stands for a function that a substitution names but that does not exist, so the substitution can
 * still be registered and validated. Only the substitute runs; calling the placeholder itself fails.
 */
public class PlaceholderSubstitutedFunction extends Function {

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    throw new FunctionException("The function " + getName() + " does not exist and has no substitute");
  }
}
