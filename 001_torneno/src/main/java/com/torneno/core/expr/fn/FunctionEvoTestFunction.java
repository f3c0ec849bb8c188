/*
 * Internal function whose eval ignores its arguments and context and returns the integer 0, shared
 * through INSTANCE; the V1 and V2 classes follow the same pattern with 1 and 2.
 */
package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Internal test function that returns its version number.
 */
public class FunctionEvoTestFunction  extends PublicFunction {

  public static final String FN_NAME = "functionEvoTest_appian_internal";

  public static final int VERSION = 0;

  public static final FunctionEvoTestFunction INSTANCE = new FunctionEvoTestFunction();

  /**
   * Built once at class load, so every call returns the same Value object.
   */
  public static final Value<Integer> VERSION_VALUE = Type.INTEGER.valueOf(VERSION);

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    return VERSION_VALUE;
  }

}
