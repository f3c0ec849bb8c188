/*
 * Converts its one evaluated argument to expression text by calling ConvertToAppianExpression.of
 * with a fixed mask, and returns the result as a string; the call is hidden from traces.
 */
package com.torneno.core.expr.fn.convert;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.ConvertToAppianExpression;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class ToExpressionAppianInternal extends PublicFunction {
  public static final String FN_NAME = "toexpression_appian_internal";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);
  
  /**
   * Passed unchanged to every conversion, so changing it changes the output of every call.
   */
  private static final int CONVERSION_MASK = 399;
  
  @Override
  public boolean hideFromTrace() {
    return true;
  }
  
  @Override
  public Value eval(
      EvalPath evalPath, 
      Value[] value,
      AppianScriptContext context) {
    // Exactly one argument is required.
    check(value, 1, 1);
    Value evaluatedValue = value[0];
    return Type.STRING.valueOf(ConvertToAppianExpression.of(evaluatedValue, CONVERSION_MASK, context));
  }
  
}
