package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;

/**
 * Determine whether a value on the left hand side is greater than the value on the right hand side.
 *
 */
public final class Gt extends RelationalOperator {
  public Gt(final TokenText source, final Tree x, final Tree y) {
    super(null, null, source, x, y);
  }

  private Gt(final EvalPath lexicalEvalPath, final AppianScriptContext lexicalContext, final TokenText source, final Tree x, final Tree y) {
    super(lexicalEvalPath, lexicalContext, source, x, y);
  }

  @Override
  protected Gt defer0(final EvalPath lexicalEvalPath, final AppianScriptContext lexicalContext) {
    // The operand order from getBody is kept: body[0] on the left and body[1] on the right.
    final Tree[] body = getBody();
    return new Gt(lexicalEvalPath, lexicalContext, source, body[0], body[1]);
  }

  @Override
  protected Integer compare(final int comparison) {
    // Only a strictly positive comparison is true, so equal values give false.
    return comparison > 0 ? BOOLEAN_TRUE : BOOLEAN_FALSE;
  }
}
