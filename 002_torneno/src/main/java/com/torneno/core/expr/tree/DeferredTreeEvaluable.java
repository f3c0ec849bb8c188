/*
 * Abstract base for evaluable nodes that are also marked as special functions; it adds nothing
 * beyond passing its lexical path, context, source, id and arguments to TreeEvaluable.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;

public abstract class DeferredTreeEvaluable extends TreeEvaluable implements IsSpecialFunction
{
  public DeferredTreeEvaluable(final EvalPath lexicalEvalPath, final AppianScriptContext lexicalContext, final TokenText source, final Id id, final Args args)
  {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }
}
