/*
 * Implements the assertequals test function, which takes expected and actual values with an
 * optional leading message. Both values are run through NormalizeUiExpression and the normalized
 * results are compared. A match returns true; a mismatch throws AppianComparisonFailure carrying
 * the normalized expected and actual values.
 */
package com.torneno.core.expr.server.fn.test;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public final class AppianAssertEquals extends Function {
  private static final NormalizeUiExpression NORMALIZE = new NormalizeUiExpression();
  public static final String FN_NAME = "assertequals";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // We do not handle type compatibility here. If normalize produces values of
    // different types, we consider these equal if equals returns true.
    // Depending on the return type of normalize, we might accept too
    // coarse-grained comparisons. 
    check(value, 2, 3);
    String message;
    Value normalizedExpected;
    Value normalizedActual;
    
    // check limits the call to two or three arguments. With two there is no message; with three,
    // the first is cast to a string and used as the message.
    if (value.length == 2) {
      message = "";
      normalizedExpected = normalize(evalPath, value[0], context);
      normalizedActual = normalize(evalPath, value[1], context);
    } else {
      message = Type.STRING.castStorage(value[0], context);
      normalizedExpected = normalize(evalPath, value[1], context);
      normalizedActual = normalize(evalPath, value[2], context);
    }

    // If normalization returns the very same object for both sides, they count as equal without
    // calling equals.
    if (normalizedExpected == normalizedActual)
      return Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE);

    assertEquals(message, normalizedExpected, normalizedActual);

    return Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE);
  }

  private void assertEquals(String message, Value expected, Value actual) {
    // A type mismatch only extends the failure message; whether the assertion fails is decided by
    // equals alone below.
    if (!expected.getType().equals(actual.getType()))
      message = message + "The types did not match";
    
    if (!expected.equals(actual))
      throw new AppianComparisonFailure(new AssertionError(message), expected, actual);
  }

  private final Value normalize(EvalPath evalPath, Value ui, AppianScriptContext context)
      throws ScriptException {
    // A clone is normalized, so the caller's value object itself is not the one passed on.
    return NORMALIZE.eval(evalPath, new Value[] { ui.clone() }, context);
  }
}
