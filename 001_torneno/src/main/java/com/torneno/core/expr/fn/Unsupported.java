package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

/**
 * Placeholder for unsupported functions.
 */
public class Unsupported extends PublicFunction {
  /**
   * Set only in the constructor and used only in the error message.
   */
  private String functionName;

  public Unsupported(String functionName) {
    this.functionName = functionName;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // Always throws, so callers get an error that names the function, never a value.
    throw new FunctionException("Function '" + functionName + "' Not Supported");
  }
}
