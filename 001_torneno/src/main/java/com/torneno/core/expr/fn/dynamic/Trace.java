/*
 * Runs a rule cumulatively over list arguments and returns every intermediate result. eval
 * resolves the rule argument, then normalises and length-checks the remaining arguments. It passes
 * them through op to the static trace method, which loops and feeds each rule result back into the
 * next rule call. The collected results are then condensed into one list value.
 */
package com.torneno.core.expr.fn.dynamic;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Dynamic;
import com.torneno.core.expr.portable.Condense;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.Rule;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.ArrayList;
import java.util.List;

public class Trace extends Dynamic {
  public static final String FN_NAME = "trace";

  @Override
  public Value eval(EvalPath path, Value[] value, AppianScriptContext context) throws ScriptException {
    check(value, 2);

    Id rule = null;
    try {
      // The rule comes either from an id reference, which must be in the rule or default domain,
      // or from any value cast to a string and used as a rule name.
      if (value[0].getType().equals(Type.ID_REFERENCE)) {
        rule = (Id) value[0].getValue();
        if (!rule.getDomain().equals(Domain.RULE) && !rule.isDefaultDomain()) {
          throw new FunctionException("Can only reference rule, not " + rule.getDomain());
        }
      } else {
        String ruleName = Type.STRING.castStorage(value[0], context.getSession());
        rule = new Id(Domain.RULE, ruleName);
      }

      // With exactly two arguments the second is the only list, so a scalar is promoted to a
      // one-element list of its own type.
      if (value.length == 2 && !value[1].getType().isListType()) {
        Type listType = value[1].getType().listOf();
        value[1] = listType.cast(value[1], context.getSession());
      }
    } catch (InvalidTypeException e) {
      throw new FunctionException("Invalid type: " + e.getMessage(), e);
    }

    Rule ruleFunction = context.getExpressionEnvironment().getRuleRepository().getRuleById(rule);
    if (ruleFunction == null) {
      throw new FunctionException("Could not find rule " + rule);
    }

    Value[] body = new Value[value.length - 1];
    System.arraycopy(value, 1, body, 0, body.length);
    int baseLength = 0;
    // When body[0] is an initial value, its length is ignored and the count comes from the lists
    // after it; body = [0, {1,2,3}, {4,5}] fails on lengths 3 and 2.
    if (body.length > 1) {
      baseLength = body[1].getLength();
      for (int i = 2; i < body.length; i++) {
        int compareLength = body[i].getLength();
        if (baseLength != compareLength) {
          throw new FunctionException("Dynamic function parameters must all be same length, but found lengths "
              + baseLength + " and " + compareLength);
        }
      }
    } else {
      baseLength = body[0].getLength();
    }
    Value[] resultArray = op(path, ruleFunction, body, baseLength, context);

    return Condense.condenseList(resultArray, context.getSession());
  }

  @Override
  public Value[] op(EvalPath path, Rule ruleFunction, Value[] params, int length, AppianScriptContext context) throws ScriptException {
    return trace(path, ruleFunction, params, length, context);
  }

  /**
   * With two or more params, params[0] starts the accumulation and each row calls the rule with
   * the current result plus that row's element from every other list, giving length + 1 results.
   * With one param, its first element starts the accumulation, giving length results.
   */
  public static Value[] trace(EvalPath path, Rule ruleFunction, Value[] params, int length, AppianScriptContext context) throws ScriptException {
    int paramsLength = params.length;
    Value[] ruleParams = new Value[paramsLength];

    Type[] typeOf = new Type[paramsLength];
    for (int j = 0; j < paramsLength; j++) {
      try {
        typeOf[j] = params[j].getType().typeOf();
      } catch (InvalidTypeException e) {
        throw new FunctionException("Invalid type: " + e.getMessage(), e);
      }
    }

    if (params.length == 0) {
      return params;
    }

    List<Value> filteredList = new ArrayList<Value>();
    if (params.length > 1) {
      Value trace = params[0];
      filteredList.add(trace);
      Object element;
      // For a rule that adds its two inputs, start 0 and list {1,2,3} give 0, 1, 3, 6.
      for (int row = 0; row < length; row++) {
        for (int column = 1; column < paramsLength; column++) {
          element = params[column].getElementAt(row);
          ruleParams[column] = typeOf[column].valueOf(element);
        }

        // Slot 0 always takes the latest result, which is what carries the accumulation from row
        // to row.
        ruleParams[0] = trace;

        trace = ruleFunction.eval(path, null, ruleParams, context);
        filteredList.add(trace);
      }
    } else {
      ruleParams = new Value[2];
      // An empty list returns an empty array before any element is read.
      if (length == 0) {
        return new Value[0];
      }
      Object element = params[0].getElementAt(0);
      Value trace = typeOf[0].valueOf(element);
      filteredList.add(trace);
      // Row 0 already seeded the result, so the same adding rule over {1,2,3} gives 1, 3, 6.
      for (int row = 1; row < length; row++) {
        ruleParams[0] = trace;
        element = params[0].getElementAt(row);
        ruleParams[1] = typeOf[0].valueOf(element);
        trace = ruleFunction.eval(path, null, ruleParams, context);
        filteredList.add(trace);
      }
    }
    return filteredList.toArray(new Value[filteredList.size()]);
  }
}
