/*
 * Applies a rule to the parallel lists it is given, one row at a time. Row i of the result is the
 * rule evaluated on element i of every list. op marks a synthetic function evaluation on the
 * context around the work, and the static map does the row-by-row calls.
 */
package com.torneno.core.expr.fn.dynamic;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Dynamic;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.Rule;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

/**
 * The <code>map</code> function.
 */
public class Map extends Dynamic implements Constants {
  public static final String FN_NAME = "map";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  /**
   * The finally block pops the marker even when a rule call throws, so pushes and pops on the
   * context stay balanced.
   */
  @Override
  public Value[] op(EvalPath evalPath, Rule ruleFunction, Value[] params, int length, AppianScriptContext context)
      throws ScriptException {
    try {
      context.pushSyntheticFunctionEval(FN_ID);
      return map(evalPath, ruleFunction, params, length, context);
    } finally {
      context.popSyntheticFunctionEval();
    }
  }

  /**
   * Each params entry must be a list holding at least length elements, or Array.get throws. For
   * example, with params {1,2} and {"a","b"} and length 2, the rule runs on (1,"a") and then on
   * (2,"b").
   */
  public static Value[] map(EvalPath evalPath, Rule ruleFunction, Value[] params, int length, AppianScriptContext context)
      throws ScriptException {
    int paramsLength = params.length;
    // This one array is refilled and passed on every row, so the rule receives the same array
    // instance each time.
    Value[] ruleParams = new Value[paramsLength]; // Working array - will contain param values at a particular position
    Type[] typeOf = new Type[paramsLength];
    try {
      for (int j = 0; j < paramsLength; j++) {
        // Each column's item type is computed once, before the loop, and used to wrap every
        // element of that column.
        typeOf[j] = params[j].getType().typeOf();
      }
    } catch (InvalidTypeException e) {
      throw new FunctionException("Invalid type: " + e.getMessage(), e);
    }
    Value[] result = new Value[length];
    for (int row = 0; row < length; row++) {
      for (int column = 0; column < paramsLength; column++) {
        Object columnValue = params[column].getValue();
        Object element = Array.get(columnValue, row);
        ruleParams[column] = typeOf[column].valueOf(element);
      }

      String[] keywords = null; // map has no keywords
      result[row] = ruleFunction.eval(evalPath, keywords, ruleParams, context);
    }
    return result;
  }

}
