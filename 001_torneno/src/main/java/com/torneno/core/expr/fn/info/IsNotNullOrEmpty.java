/*
 * Implements isNotNullOrEmpty(), registered under the SYS domain. It returns the inverse of
 * IsNullOrEmpty.isNullOrEmpty for its single argument, so the two functions stay consistent for
 * every input.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

public class IsNotNullOrEmpty extends PublicFunction {
  public static final String FN_NAME = "isNotNullOrEmpty";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  @Override
  public String[] getKeywords() {
    // Names the single parameter "value" for keyword-style calls.
    return new String[] {"value"};
  }

  @Override
  public Value eval(EvalPath scriptPath, Value[] params, AppianScriptContext asc) {
    // This test comes before the arity check, so inside a system rule a call with no argument
    // answers false instead of reaching check.
    if (scriptPath.isInsideSysRule() && params.length == 0) {
      /* Inside a system rule, an omitted parameter counts as null or empty. */
      return Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE);
    }
    check(params, 1, 1);
    // getBooleanValue turns the negated Java boolean into a BOOLEAN Value.
    return Type.getBooleanValue(!IsNullOrEmpty.isNullOrEmpty(params[0]));
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    // Declares the function usable in every evaluation environment type.
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
