/*
 * Turns its one argument into a thrown IssuedException and never returns a value normally. The
 * argument is cast to text. Codes "1" to "7" are replaced with the matching spreadsheet-style
 * error text, and any other text becomes the message as given.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.exceptions.IssuedException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class IssueError extends PublicFunction {
  public final static String FN_NAME = "error";

  /**
   * Filled once in the static block and only read afterwards.
   */
  private static final Map<String, String> ERRORS = new HashMap<String, String>();

  static {
    ERRORS.put("1", "#NULL!");
    ERRORS.put("2", "#DIV/0!");
    ERRORS.put("3", "#VALUE!");
    ERRORS.put("4", "#REF!");
    ERRORS.put("5", "#NAME?");
    ERRORS.put("6", "#NUM!");
    ERRORS.put("7", "#N/A");
  }

  @Override
  public Value eval(EvalPath ep, Value[] params, AppianScriptContext ctx) {
    check(params, 1, 1);

    String msg = Type.STRING.castStorage(params[0], ctx);

    // For example, an argument whose text is "2" throws "#DIV/0!", while "8" or "oops" is thrown
    // unchanged.
    String num = ERRORS.get(msg);
    if (num != null)
      throw new IssuedException(num);
    throw new IssuedException(msg);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
