package com.torneno.core.expr.fn.convert;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Returns the argument as a string in expression syntax.
 */
public class ToExpressionAppianInternal extends Function {

  public static final String FN_NAME = "toexpression_appian_internal";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  @Override
  public boolean hideFromTrace() {
    return true;
  }

  /**
   * Format mask used when converting the value into an expression
   */
  private static final int CONVERSION_MASK = 15;

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    // Exactly one argument is accepted. Its value is rendered in expression syntax using
    // CONVERSION_MASK and returned as a string.
    check(value, 1, 1);
    Value evaluatedValue = value[0];
    return Type.STRING.valueOf(evaluatedValue.toExpression(CONVERSION_MASK, context));
  }
}
