package com.torneno.core.expr;

import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

/**
 * An evaluable that takes its arguments unevaluated, as trees or values, and evaluates them
 * itself, the way a rule does.
 */
public interface RuleEvaluable {

  Value eval(EvalPath evalPath, String[] keywords, Object[] body, AppianScriptContext context) throws ScriptException;
}
