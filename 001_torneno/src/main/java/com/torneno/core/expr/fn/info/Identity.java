/*
 * Returns its single argument unchanged and is registered under two ids of the same name, in the
 * FN and DEFAULT domains.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.LiteralFunction;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Value;

public class Identity extends PublicFunction implements LiteralFunction {
  public static final String FN_NAME = "identity";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);
  public static final Id FN_ALTERNATIVE_ID = new Id(Domain.DEFAULT, FN_NAME);

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    // Exactly one argument is required, and that value is returned directly, without casting.
    check(value, 1, 1);
    return value[0];
  }

  @Override
  public Value evalAsLiteral(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext context) {
    return eval(evalPath, value, context);
  }

  @Override
  public boolean supportsReferences() {
    return true;
  }
}
