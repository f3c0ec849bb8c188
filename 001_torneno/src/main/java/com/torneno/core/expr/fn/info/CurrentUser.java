/*
 * Returns the logged-in user for an expression and takes exactly zero arguments. A loggedInUser
 * variable in the CT domain, when the context holds one, overrides the effective username, which
 * is otherwise wrapped as a USERNAME value.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

public class CurrentUser extends PublicFunction {
  public static final String FN_NAME = "loggedinuser";
  public static final Id ID_CURRENT_USER = new Id(Domain.CT, "loggedInUser");

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 0, 0);

    // getVariableOrNull yields null when no such variable is bound, and that null selects the
    // fallback below.
    Value currentUser = context.getVariableOrNull(ID_CURRENT_USER);
    if(currentUser != null) {
      return currentUser;
    }
    return Type.USERNAME.valueOf(context.getEffectiveUsername());
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.UNSUPPORTED_IN_PORTALS;
  }

}
