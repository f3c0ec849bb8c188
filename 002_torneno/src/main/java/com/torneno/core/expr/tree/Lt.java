/*
 * Less-than operator: RelationalOperator compares the two operands, and compare maps a negative
 * result to true and zero or positive to false.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;

public final class Lt extends RelationalOperator
{
  public Lt(TokenText source, Tree x, Tree y) {
    this(null, null, source, x, y);
  }

  private Lt(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Tree x, Tree y) {
    super(lexicalEvalPath, lexicalContext, source, x, y);
  }

  @Override
  protected Lt defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // Rebuilt from the current body so the copy keeps both operands.
    Tree[] body = getBody();
    return new Lt(lexicalEvalPath, lexicalContext, this.source, body[0], body[1]);
  }

  @Override
  protected Integer compare(int comparison) {
    // For example, -1 gives BOOLEAN_TRUE, while 0 or 3 gives BOOLEAN_FALSE.
    return comparison < 0 ? BOOLEAN_TRUE : BOOLEAN_FALSE;
  }
}
