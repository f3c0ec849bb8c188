/*
 * Runs a rule once per position across equal-length argument lists and condenses the per-position
 * results into one list value. eval resolves the first argument to a rule Id and wraps a scalar
 * second argument as a list. It then looks the rule up in the context's rule repository, checks
 * that all remaining arguments share one length, and hands them with that length to the subclass's
 * op.
 */
package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Condense;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.Rule;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public abstract class Dynamic extends PublicFunction {
  /**
   * Default maximum number of rules in a dynamic function.
   */
  public static final int FUNCTIONAL_RULE_COUNT_LIMIT_DEFAULT = 1000;
  /**
   * This field is static and not final, so changing it affects every instance at once.
   */
  public static int FUNCTIONAL_RULE_COUNT_LIMIT = FUNCTIONAL_RULE_COUNT_LIMIT_DEFAULT;
  
  /**
   * Evaluates the dynamic program represented by the rule, with the following arguments as inputs
   */
  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    check(value, 2);
    Id rule = null;
    try {
      if (value[0].getType().equals(Type.ID_REFERENCE)) {
        rule = (Id) value[0].getValue();
        // Ids in the default domain are accepted as well as rule-domain Ids.
        if (!rule.getDomain().equals(Domain.RULE) && !rule.isDefaultDomain()) {
          throw new FunctionException("Can only reference rule, not " + rule.getDomain());
        }
      } else {
        // Any other type is read as a rule name and turned into a rule-domain Id.
        String ruleName = Type.STRING.castStorage(value[0], context.getSession());
        rule = new Id(Domain.RULE, ruleName);
      }

      if (!value[1].getType().isListType()) {
        // wrap a scalar first argument as a list
        Type listType = value[1].getType().listOf();
        // This replaces the element in the caller's array, so the body copied below sees the list
        // form.
        value[1] = listType.cast(value[1], context.getSession());
      }

    } catch (InvalidTypeException e) {
      throw new FunctionException("Invalid type: " + e.getMessage(), e);
    }

    Rule ruleFunction = context.getExpressionEnvironment().getRuleRepository().getRuleById(rule);
    if (ruleFunction == null) {
      throw new FunctionException("Could not find rule " + rule);
    }

    // Drops the rule argument. body[0] sets the required length, so lengths of 3 and 2, for
    // example, raise an error naming both.
    Value[] body = new Value[value.length - 1];
    System.arraycopy(value, 1, body, 0, body.length);

    int baseLength = body[0].getLength();
    // ensure all parameter lengths are equal
    for (int i = 1; i < body.length; i++) {
      int compareLength = body[i].getLength();
      if (baseLength != compareLength) {
        throw new FunctionException("Dynamic function parameters must all be same length, but found lengths "
          + baseLength + " and " + compareLength);
      }
    }

    Value[] resultArray = op(evalPath, ruleFunction, body, baseLength, context);
    return Condense.condenseList(resultArray, context.getSession());
  }

  public abstract Value[] op(EvalPath evalPath, Rule ruleFunction, Value[] params, int length, final AppianScriptContext context) throws ScriptException;
}
