/*
 * Implements upper: each string is uppercased with ExpressionTextManipulation.toUpperCase.
 * evalScalar handles one value and evalList handles a list, and a null string or a null list item
 * stays null.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.UniformFunctionParameters;
import com.torneno.core.expr.fn.UniformStringNoNullCheck;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

public class Upper extends UniformStringNoNullCheck {
  public static final String FN_NAME = "upper";

  @Override
  public Value evalScalar(Value value, AppianScriptContext context, UniformFunctionParameters p) {
    String item = (String) value.getValue();
    if (item != null) {
      item = ExpressionTextManipulation.toUpperCase(item);
    }
    return Type.STRING.valueOf(item);
  }

  /**
   * Evaluates a list of values, not scalars.
   *
   * @param  value                        the list of values (String) to process
   * @return                      a list of values
   */

  @Override
  public Value evalList(Value value, AppianScriptContext context, UniformFunctionParameters p) {
    // The result array starts filled with nulls, so a null item needs no assignment and stays null
    // in the same position.
    String[] array = (String[]) value.getValue();
    int length = array.length;
    String[] result = new String[length];
    for (int i = 0; i < length; ++i) {
      String item = array[i];
      if (item != null) {
        result[i] = ExpressionTextManipulation.toUpperCase(item);
      }
    }
    return Type.LIST_OF_STRING.valueOf(result);
  }

  @Override public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
