/*
 * Implements the not-equal operator using the equality comparison inherited from the base class,
 * which decides whether the two operands are equal. handleEqualityResult inverts that answer, and
 * defer0 rebuilds the node with a lexical path and context.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;

public final class Ne extends EqualityOperator {
  public Ne(TokenText source, Tree x, Tree y) {
    this(null, null, source, x, y);
  }

  private Ne(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Tree x, Tree y) {
    super(lexicalEvalPath, lexicalContext, source, x, y);
  }

  protected Ne defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    final Tree[] body = getBody();
    return new Ne(lexicalEvalPath, lexicalContext, this.source, body[0], body[1]);
  }

  protected Integer handleEqualityResult(boolean equals) {
    return (equals ? BOOLEAN_FALSE : BOOLEAN_TRUE);
  }
}
