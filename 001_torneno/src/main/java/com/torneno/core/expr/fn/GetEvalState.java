/*
 * Looks up a named entry in the evaluation state reachable from the eval path and returns it, or a
 * fallback when nothing is stored. It takes one or two arguments, named key and default in keyword
 * calls.
 */
package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvalState;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Arrays;
import java.util.Optional;

public class GetEvalState extends Function {

  public static final String FN_NAME = "getEvalState";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  private static final String[] KEYWORDS = { "key", "default" };

  @Override
  public Value<?> eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    check(value, 1, 2);
    String name = Type.STRING.castStorage(value[0], context);
    EvalState.Key<Value<?>> key = EvalState.generateNameKey(name);

    Optional<Value<?>> stateValue = evalPath.getEvalState(key);
    // With only the key given, a missing entry yields a null value; for example getEvalState("x",
    // 5) returns 5 when x is unset.
    Value defaultValue = value.length > 1 ? value[1] : Type.NULL.nullValue();
    return stateValue.orElse(defaultValue);
  }

  /**
   * A copy is returned so callers cannot change the static array.
   */
  @Override
  public String[] getKeywords() {
    return Arrays.copyOf(KEYWORDS, KEYWORDS.length);
  }

}
