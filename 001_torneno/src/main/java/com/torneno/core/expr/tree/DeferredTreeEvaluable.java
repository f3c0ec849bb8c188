package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.Type;

/**
 * An base type for a deferred {@link TreeEvaluable parse tree node evaluated on demand}.
 */
public abstract class DeferredTreeEvaluable extends TreeEvaluable {

  /**
   * Constructor for deferral
   */
  protected DeferredTreeEvaluable(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  /**
   * Constructor for casting
   */
  protected DeferredTreeEvaluable(DeferredTreeEvaluable copy, Type castType) {
    super(copy, castType);
  }

  /**
   * Constructor for reparenting
   */
  protected DeferredTreeEvaluable(DeferredTreeEvaluable copy, Tree[] body) {
    super(copy, body);
  }

  /**
   * Every deferred node, and each subclass unless overridden, reports that it can be invoked as an
   * evaluable.
   */
  @Override
  public boolean supportsEvaluableInvocation() {
    return true;
  }
}
