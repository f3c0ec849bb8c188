/*
 * Applies a rule once per row across parallel lists. Row i calls the rule with the i-th element of
 * each parameter list, and the results are collected in row order. For example, with params a =
 * {1, 2} and b = {10, 20} and length 2, the rule runs as r(1, 10) and then r(2, 20), giving a
 * two-element result.
 */
package com.torneno.core.expr.fn.dynamic;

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

/**
 * Maps a rule function on a list
 */
public class Map extends Dynamic {

  public static final String FN_NAME = "map";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  @Override
  public Value[] op(final EvalPath evalPath, final Rule ruleFunction, final Value[] params, final int length, final AppianScriptContext context) throws ScriptException {
    return map(evalPath, ruleFunction, params, length, context);
  }

  public static Value[] map(final EvalPath evalPath, final Rule ruleFunction, final Value[] params, final int length, final AppianScriptContext context) throws ScriptException {
    final int paramsLength = params.length;
    final Value[] ruleParams = new Value[paramsLength];
    // Element types are worked out once, before any row is processed, so each row only wraps raw
    // elements; an invalid type becomes a FunctionException.
    final Type[] typeOf = new Type[paramsLength];
    for (int j=0; j<paramsLength; j++) {
      try {
        typeOf[j] = params[j].getType().typeOf();
      }
      catch (InvalidTypeException e) {
        throw new FunctionException("Invalid type: " + e.getMessage(), e);
      }
    }

    // The result size comes from the length argument, and rows 0 to length-1 are read from every
    // parameter list.
    Value[] result = new Value[length];
    for (int row=0; row<length; row++) {
      for (int column=0; column<paramsLength; column++) {
        Object element = params[column].getElementAt(row);
        ruleParams[column] = typeOf[column].valueOf(element);
      }
      // Arguments are passed by position only; no keywords are given.
      String[] keywords = null;
      result[row] = ruleFunction.eval(evalPath, keywords, ruleParams, context);
    }
    return result;
  }

}
