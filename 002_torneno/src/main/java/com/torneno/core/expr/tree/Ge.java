package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;

/**
 * Determine whether a value on the left hand side is greater than or equal to the value on the right hand side.
 *
 */
public final class Ge extends RelationalOperator {
  public Ge(final TokenText source, final Tree x, final Tree y) {
    this(null, null, source, x, y);
  }

  private Ge(final EvalPath lexicalEvalPath, final AppianScriptContext lexicalContext, final TokenText source, final Tree x, final Tree y) {
    super(lexicalEvalPath, lexicalContext, source, x, y);
  }

  @Override
  protected Ge defer0(final EvalPath lexicalEvalPath, final AppianScriptContext lexicalContext) {
    // body[0] is the left operand and body[1] the right; swapping them would invert the result.
    final Tree[] body = getBody();
    return new Ge(lexicalEvalPath, lexicalContext, source, body[0], body[1]);
  }

  @Override
  protected Integer compare(final int comparison) {
    // comparison is a sign. Equal values (0) give true, which is the only difference from Gt.
    return comparison >= 0 ? BOOLEAN_TRUE : BOOLEAN_FALSE;
  }
}
