/*
 * Not-equal operator node over two operand trees. EqualityOperator decides equality, and this
 * class only inverts how that result is reported and rebuilds itself for copies and deferred
 * scopes.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.Type;

public final class Ne extends EqualityOperator {
  public Ne(TokenText source, Tree x, Tree y) {
    super(null, null, source, x, y);
  }

  private Ne(
      EvalPath lexicalEvalPath,
      AppianScriptContext lexicalContext,
      TokenText source,
      Tree x,
      Tree y) {
    super(lexicalEvalPath, lexicalContext, source, x, y);
  }

  protected Ne(Ne copy, Type castType) {
    super(copy, castType);
  }

  private Ne(Ne copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public Ne withChildren(Tree[] body) {
    return new Ne(this, body);
  }

  @Override
  public Ne withCastType(Type castType) {
    if (sameCastType(castType)) {
      return this;
    }
    return new Ne(this, castType);
  }

  @Override
  protected Ne defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    Tree[] body = getBody();
    // The body holds the operands in constructor order, so body[0] is x and body[1] is y.
    return new Ne(lexicalEvalPath, lexicalContext, source, body[0], body[1]);
  }

  @Override
  protected Integer handleEqualityResult(boolean equals) {
    // An equal pair yields BOOLEAN_FALSE and an unequal pair yields BOOLEAN_TRUE.
    return (equals) ? Constants.BOOLEAN_FALSE : Constants.BOOLEAN_TRUE;
  }

}
