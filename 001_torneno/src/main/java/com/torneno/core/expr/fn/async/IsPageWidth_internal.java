package com.torneno.core.expr.fn.async;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.sail.UiSourceBindings;

/**
 * Checks the client form factor against the listed form factors. If the page is currently in a
 * form factor matching one of the listed form factors, return true, otherwise return false.
 * The listed form factors are recorded on the context.
 */
public class IsPageWidth_internal extends Function {
  public static final Id FN_ID = new Id(Domain.SYS,"isPageWidth_internal");

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    // The dependency is registered before the null check, so it is recorded even when no form
    // factor is set on the context.
    evalPath.propagateDiscoveryOfNewDependency(UiSourceBindings.ENV_CLIENT_FORM_FACTOR);
    Value formFactorValue = context.getAttributeOrNull(UiSourceBindings.ENV_CLIENT_FORM_FACTOR);

    if (formFactorValue == null || value.length == 0)
      return Value.FALSE;
    String actualFormFactor = formFactorValue.toString();

    String[] formFactors = Type.LIST_OF_STRING.castStorage(value[0], context);
    Value result = Value.FALSE;

    // Matching is exact, case-sensitive string equality against each listed entry.
    for (String formFactor : formFactors) {
      if (actualFormFactor.equals(formFactor))
        result = Value.TRUE;
    }

    // The listed form factors are recorded whether or not one matched, but not on the early false
    // return.
    context.addFormFactors(formFactors);
    return result;
  }
}
