/*
 * Less-than-or-equal node: the inherited relational logic produces a comparison integer, and
 * compare maps it to a boolean.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;

/**
 * Less than or equal tree evaluable.
 */
public final class Le extends RelationalOperator {

  public Le(final TokenText source, final Tree x, final Tree y) {
    this(null, null, source, x, y);
  }

  private Le(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, final TokenText source, final Tree x, final Tree y) {
    super(lexicalEvalPath, lexicalContext, source, x, y);
  }

  @Override
  protected Le defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    Tree[] body = getBody();
    // Operands keep their order, body[0] as left and body[1] as right, because swapping them would
    // change the result.
    return new Le(lexicalEvalPath, lexicalContext, source, body[0], body[1]);
  }

  @Override
  protected Integer compare(final int comparison) {
    // A comparison of zero or below is true. For example, -1 or 0 gives BOOLEAN_TRUE and 1 gives
    // BOOLEAN_FALSE.
    return comparison <= 0 ? BOOLEAN_TRUE : BOOLEAN_FALSE;
  }
}
