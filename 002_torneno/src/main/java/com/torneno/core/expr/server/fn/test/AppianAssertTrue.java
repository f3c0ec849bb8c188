/*
 * Implements the asserttrue test function: the value to test, optionally preceded by a message, is
 * normalized through NormalizeUiExpression and cast to boolean. True returns true. Anything else
 * throws an AssertionError whose text is "Assertion Failed: " followed by the given message or by
 * "value was false".
 */
package com.torneno.core.expr.server.fn.test;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public final class AppianAssertTrue extends Function {
  private static final String DEFAULT_FAILURE_MESSAGE = "value was false";
  private static final NormalizeUiExpression NORMALIZE = new NormalizeUiExpression();
  public static final String FN_NAME = "asserttrue";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    check(value, 1, 2);
    boolean isTrue = false;
    String message = DEFAULT_FAILURE_MESSAGE;
    
    if (value.length == 1) {
      // The cast result is compared with BOOLEAN_TRUE, so any value that does not cast to it
      // counts as false.
      isTrue = Constants.BOOLEAN_TRUE.equals(Type.BOOLEAN.castStorage(normalize(value[0], context), context));
    } else {
      isTrue = Constants.BOOLEAN_TRUE.equals(Type.BOOLEAN.castStorage(normalize(value[1], context), context));
      message = Type.STRING.castStorage(value[0], context);  
    }

    if (isTrue) {
      return Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE);
    }
    
    throw new AssertionError("Assertion Failed: " + message);
  }

  /**
   * Static and package-visible; it passes a null EvalPath to the normalizer.
   */
  static final Value normalize(Value ui, AppianScriptContext context)
      throws ScriptException {
    return NORMALIZE.eval(null, new Value[] { ui.clone() }, context);
  }
}
