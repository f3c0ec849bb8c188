package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

/**
 * A function whose call, when every argument is itself literal, gives a literal: the function call
 * tree evaluates it once through {@link #evalAsLiteral} and keeps the value.
 */
public interface LiteralFunction extends KeywordSupport {

  /**
   * Evaluates the call on already evaluated literal arguments.
   *
   * @param keywords the keywords the arguments were passed by, or null when passed by position
   */
  Value evalAsLiteral(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext context)
      throws ScriptException;
}
