/*
 * Node for the strict > comparison of two operand trees. The superclass supplies a signed
 * comparison result, and compare maps it to the boolean constants. The other members return copies
 * with new children, a new cast type, or a bound lexical path and context.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.Type;

/**
 * Evaluable for {@code >}.
 */
public final class Gt extends RelationalOperator {

  public Gt(TokenText source, Tree x, Tree y) {
    super(null, null, source, x, y);
  }

  private Gt(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, 
    TokenText source, Tree x, Tree y) {
    super(lexicalEvalPath, lexicalContext, source, x, y);
  }

  protected Gt(Gt copy, Type castType) {
    super(copy, castType);
  }

  private Gt(Gt copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public Gt withChildren(Tree[] body) {
    return new Gt(this, body);
  }

  @Override
  public Gt withCastType(Type castType) {
    if (sameCastType(castType))
      return this;
    return new Gt(this, castType);
  }

  @Override
  protected Gt defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    Tree[] body = getBody();
    // Assumes the body holds exactly the two operands, x at index 0 and y at index 1.
    return new Gt(lexicalEvalPath, lexicalContext, source, body[0], body[1]);
  }

  @Override
  protected Integer compare(int comparison) {
    // Strict test: 0 (equal operands) gives BOOLEAN_FALSE and 2 gives BOOLEAN_TRUE.
    return comparison > 0 ? Constants.BOOLEAN_TRUE
      : Constants.BOOLEAN_FALSE;
  }

}
