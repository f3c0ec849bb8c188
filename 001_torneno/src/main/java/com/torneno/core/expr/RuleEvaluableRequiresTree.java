package com.torneno.core.expr;

import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

/**
 * An evaluable that takes its arguments unevaluated, as trees or values, and also needs the tree
 * of the call itself.
 */
public interface RuleEvaluableRequiresTree {

  Value eval(EvalPath evalPath, Tree tree, String[] keywords, Object[] body, AppianScriptContext context) throws ScriptException;
}
