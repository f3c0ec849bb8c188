/*
 * Returns the number of Unicode code points in a string, so a surrogate pair counts once; op
 * delegates to the static len. Evaluation first intercepts a lone null list argument and sends all
 * other input to the base class.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.UniformFunctionParameters;
import com.torneno.core.expr.fn.UniformIntegerFromStringNoNullCheck;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

public class Len extends UniformIntegerFromStringNoNullCheck {

  public static final String FN_NAME = "len";

  @Override
  public Value evalChecked(Value[] value, AppianScriptContext context, UniformFunctionParameters args) throws ScriptException {
    //special-case the empty-input parameter. since there are no inputs, but only one parameter, just return 0 since that's what we'd do anyway
    if (value != null && value.length == 1 && value[0].getValue() == null && value[0].getType().isListType()) {
      // Yields the one-element list [0], so an empty list argument still produces a list result.
      return Type.LIST_OF_INTEGER.valueOf(new Integer[]{0});
    } else {
      // All other input goes to the base class evaluation, passing this function's own getArgs()
      // rather than the args it received.
      return super.evalChecked(value, context, getArgs());
    }
  }

  @Override
  public Integer op(String item) {
    return len(item);
  }

  public static int len(String x) {
    // For example, a letter followed by one emoji has a String length of 3 chars but counts as 2
    // here.
    return Character.codePointCount( x, 0, x.length() );
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }

}
