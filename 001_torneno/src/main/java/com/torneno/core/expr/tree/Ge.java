/*
 * Node for the >= comparison of two operand trees. The superclass supplies a signed comparison
 * result, and compare maps it to the boolean constants. The other members return copies with new
 * children, a new cast type, or a bound lexical path and context.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.Type;

/**
 * Evaluable for {@code >=}.
 */
public final class Ge extends RelationalOperator {

  public Ge(TokenText source, Tree x, Tree y) {
    this(null, null, source, x, y);
  }

  private Ge(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext,
    TokenText source, Tree x, Tree y) {
    super(lexicalEvalPath, lexicalContext, source, x, y);
  }

  protected Ge(Ge copy, Type castType) {
    super(copy, castType);
  }

  private Ge(Ge copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public Ge withChildren(Tree[] body) {
    return new Ge(this, body);
  }

  @Override
  public Ge withCastType(Type castType) {
    if (sameCastType(castType))
      return this;
    return new Ge(this, castType);
  }

  @Override
  protected Ge defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    Tree[] body = getBody();
    // Assumes the body holds exactly the two operands, x at index 0 and y at index 1.
    return new Ge(lexicalEvalPath, lexicalContext, source, body[0], body[1]);
  }

  @Override
  protected Integer compare(int comparison) {
    // Only the sign matters: 0 or 3 give BOOLEAN_TRUE, while -1 gives BOOLEAN_FALSE.
    return comparison >= 0 ? Constants.BOOLEAN_TRUE
      : Constants.BOOLEAN_FALSE;
  }

}
