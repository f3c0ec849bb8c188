/*
 * Applies a named rule across parallel lists. The first argument identifies the rule, either as a
 * rule or default-domain ID reference or as text cast to a rule name, and the rest are the rule's
 * inputs. eval turns non-list inputs into lists and looks the rule up in RuleRepository. It then
 * requires every input list to have the same length before handing them, with that length, to the
 * subclass's op, and it condenses the returned Value array into one list value.
 */
package com.torneno.core.expr.fn;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

/**
 * Runtime function that evaluates a rule.
 */
public abstract class Dynamic extends Function implements Constants {

  public static final int FUNCTIONAL_RULE_COUNT_LIMIT_DEFAULT = 1000;
  /**
   * Public and non-final, so it can be reassigned at runtime; it starts at the default of 1000.
   */
  public static int FUNCTIONAL_RULE_COUNT_LIMIT = FUNCTIONAL_RULE_COUNT_LIMIT_DEFAULT;

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    check(value, 2);
    Id rule = null;
    try {
      if (value[0].getType().equals(Type.ID_REFERENCE)) {
        rule = (Id) value[0].getValue();
        // An ID from any other domain is rejected unless it is the default domain.
        if (!rule.getDomain().equals(Domain.RULE) && !rule.isDefaultDomain()) {
          throw new FunctionException("Can only reference rule, not " + rule.getDomain());
        }
      } else {
        String ruleName = Type.STRING.castStorage(value[0], context.getSession());
        rule = new Id(Domain.RULE, ruleName);
      }
      // Each list argument that is not already a list is wrapped into a list here, so that all
      // of them hold arrays for the length check below.
      for (int i = 1; i < value.length; i++) {
        if (!value[i].getType().isListType()) {
          Type listType = value[i].getType().listOf();
          value[i] = listType.cast(value[i], context.getSession());
        }
      }
    } catch (InvalidTypeException e) {
      // Cast failures from either branch surface as a FunctionException that keeps the original
      // cause.
      throw new FunctionException("Invalid type: " + e.getMessage(), e);
    }

    String name = rule.getKey();
    Rule ruleFunction = RuleRepository.getRuleByName(name);
    if (ruleFunction == null) {
      throw new FunctionException("Could not find rule " + rule);
    }

    // body drops the rule reference, so body[i] is argument i+1. The first list sets the length
    // all others must match; lengths 3 and 2, for example, fail with "found lengths 3 and 2".
    Value[] body = new Value[value.length - 1];
    System.arraycopy(value, 1, body, 0, body.length);
    int baseLength = Array.getLength(body[0].getValue());

    for (int i = 1; i < body.length; i++) {
      int compareLength = Array.getLength(body[i].getValue());

      if (baseLength != compareLength) {
        throw new FunctionException("Dynamic function parameters must all be same length, but found lengths " + baseLength + " and " + compareLength);
      }
    }
    Value[] resultArray = op(evalPath, ruleFunction, body, baseLength, context);
    return Value.condenseList(resultArray, context.getSession());
  }

  public abstract Value[] op(EvalPath evalPath, Rule rule, Value[] value, int length, AppianScriptContext context) throws ScriptException;

}
