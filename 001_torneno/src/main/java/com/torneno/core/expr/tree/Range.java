/*
 * Models a binary range expression whose two children are the start and finish operands around the
 * operator token held as this node's source. Evaluation takes the already-computed values of both
 * children, converts each to an int and wraps them in a data Range as a RANGE-typed value. Each
 * variant is an immutable copy made for new children, a new cast type or a new lexical scope. The
 * string and token methods rebuild the text in start, operator, finish order.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenCollection;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.google.j2objc.annotations.ObjectiveCName;

@ObjectiveCName("ExprTreeRange")
public final class Range extends Tree {
  /**
   * The lexical path and context start as null here; defer0 supplies them later through the
   * private constructor.
   */
  public Range(TokenText source, Tree start, Tree finish) {
    this(null, null, source, start, finish);
  }

  private Range(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Tree start, Tree finish) {
    super(lexicalEvalPath, lexicalContext, source, start, finish);
  }

  protected Range(Range copy, Type castType) {
    super(copy, castType);
  }

  private Range(Range copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public Range withChildren(Tree[] body) {
    return new Range(this, body);
  }

  @Override
  public Range withCastType(Type castType) {
    // When the cast type is unchanged the node is returned as is instead of building a copy.
    if (sameCastType(castType)) return this;
    return new Range(this, castType);
  }

  @Override
  protected Range defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    final Tree[] body = getBody();
    // Rebuilds from the current children, so operands swapped in through withChildren carry into
    // the deferred copy.
    return new Range(lexicalEvalPath, lexicalContext, source, body[0], body[1]);
  }

  @Override
  public StringBuilder appendBodyString(StringBuilder sb, boolean includeComments) {
    final Tree[] body = getBody();
    sb.append(body[0].toString(includeComments));
    // The node's own source token sits between the two operands, so the output reads start,
    // operator, finish.
    sb.append(this.getSource().toString(includeComments));
    sb.append(body[1].toString(includeComments));
    return sb;
  }

  @Override
  public void appendBodyTokens(TokenCollection tl, Tree[] body) {
    body[0].appendTokens(tl);
    tl.add(this.getSource());
    body[1].appendTokens(tl);
  }

  @Override
  protected TokenCollection getPrependedBodyTokens(TokenCollection tl, Tree[] body) {
    // Only the start operand's leading tokens are prepended and only the finish operand's trailing
    // tokens appended, because those two form the outer edges of the expression.
    tl.addAll(body[0].getPrependedSourceTokens());
    return tl;
  }

  @Override
  protected TokenCollection getAppendedBodyTokens(TokenCollection tl, Tree[] body) {
    tl.addAll(body[1].getAppendedSourceTokens());
    return tl;
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    // Both bounds are read with intValue, so a start of 1 and a finish of 5 become a Range built
    // from 1 and 5.
    return Type.RANGE.valueOf(new com.torneno.core.data.Range(body[0].intValue(), body[1].intValue()));
  }
}
