/*
 * Equality node whose evaluation and null handling come from EqualityOperator; this class only
 * maps an equal or unequal outcome to the script's boolean result.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;

public final class Eq extends EqualityOperator {

  public Eq(TokenText source, Tree x, Tree y) {
    this(null, null, source, x, y);
  }

  private Eq(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Tree x, Tree y) {
    super(lexicalEvalPath, lexicalContext, source, x, y);
  }

  @Override
  protected Eq defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    Tree[] body = getBody();
    return new Eq(lexicalEvalPath, lexicalContext, source, body[0], body[1]);
  }

  @Override
  protected Integer handleEqualityResult(boolean equals) {
    // EqualityOperator calls this both for comparisons returning zero and for values compared
    // against null.
    return equals ? BOOLEAN_TRUE : BOOLEAN_FALSE;
  }
}
