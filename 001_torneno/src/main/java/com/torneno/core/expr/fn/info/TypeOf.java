/*
 * Implements an expression function that returns the declared type id of its arguments: one
 * argument yields a single integer, and two or more yield a list of integers in argument order.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

public class TypeOf extends PublicFunction {
  public static final String FN_NAME = "typeof";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 1);
    if (value.length == 1) {
      // Uses the type of the Value itself, not of any variant content inside it; RuntimeTypeOf
      // reads the variant's type instead.
      return Type.INTEGER.valueOf(Integer.valueOf(value[0].getType().getTypeId().intValue()));
    }
    // Return variadic result as a list
    Integer[] result = new Integer[value.length];
    int length = value.length;
    for (int i = 0; i < length; i++) {
      result[i] = value[i].getType().getTypeId().intValue();
    }
    return Type.LIST_OF_INTEGER.valueOf(result);
  }
  
  @Override
	public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
		return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
	}
}
