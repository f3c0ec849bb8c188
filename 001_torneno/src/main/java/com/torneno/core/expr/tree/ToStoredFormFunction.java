/*
 * Converts an expression string to its stored form by casting the single argument to a string and
 * passing it through the session's strict expression transformer, which replaces rule names and
 * type names with UUIDs.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * returns the stored form of an expression
 *
 */
public class ToStoredFormFunction extends Function {

  public static final Id FN_ID = new Id(Domain.SYS, "tostoredform");

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    check(value, 1, 1);
    String expression = Type.STRING.castStorage(value[0], context.getSession());

    try {
      String transformedExpression = context.getExpressionEnvironment().getStrictExpressionTransformer()
          .convertRuleNamesAndTypesToUuids(expression);
      return Type.STRING.valueOf(transformedExpression);
    } catch (Exception e) {
      return Type.STRING.valueOf(expression);
    }
  }
}
