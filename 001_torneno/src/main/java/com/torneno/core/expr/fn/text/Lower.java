/*
 * Lowercases a string, or each string of a list, through ExpressionTextManipulation.toLowerCase,
 * in every evaluation environment. evalScalar handles a single value and evalList a list; both
 * keep null entries as null instead of passing them to the helper.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.UniformFunctionParameters;
import com.torneno.core.expr.fn.UniformStringNoNullCheck;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

public class Lower extends UniformStringNoNullCheck {

  public static final String FN_NAME = "lower";

  @Override
  public Value evalScalar(Value in, AppianScriptContext ctx, UniformFunctionParameters p) {
    String item = (String)in.getValue();
    // A null scalar is returned as a null string value.
    if (item != null)
      item = ExpressionTextManipulation.toLowerCase(item);
    return Type.STRING.valueOf(item);
  }

  @Override
  public Value evalList(Value in, AppianScriptContext ctx, UniformFunctionParameters p) {
    String[] xs = (String[])in.getValue();
    int n = xs.length;
    // The new array starts with every slot null, so null inputs stay null at the same index and
    // the output length equals the input's.
    String[] lowers = new String[n];
    for (int i = 0; i <n; i++) {
      String item = xs[i];
      if (item != null)
        lowers[i] = ExpressionTextManipulation.toLowerCase(item);
    }
    return Type.LIST_OF_STRING.valueOf(lowers);
  }
  
  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
