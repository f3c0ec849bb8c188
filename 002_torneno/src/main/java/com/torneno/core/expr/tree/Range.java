/*
 * Parse-tree node for a range between two expressions. It prints and tokenizes as start, the
 * operator's own source token, then finish, with leading tokens taken from the start and trailing
 * tokens from the finish. When evaluated, both operand values are converted with `intValue()` and
 * wrapped as a `Type.RANGE` value of the data-layer `Range`.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenList;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public final class Range extends Tree {

  public Range(TokenText source, Tree start, Tree finish) {
    this(null, null, source, start, finish);
  }

  private Range(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Tree start, Tree finish) {
    super(lexicalEvalPath, lexicalContext, source, start, finish);
  }

  @Override
  protected Range defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    final Tree[] body = getBody();
    // Rebinds the same start and finish trees to the given lexical path and context.
    return new Range(lexicalEvalPath, lexicalContext, source, body[0], body[1]);
  }

  @Override
  public StringBuilder appendBodyString(StringBuilder sb, boolean includeComments) {
    Tree[] body = getBody();
    sb.append(body[0].toString(includeComments));
    // The node's own source is the range operator token, so it is printed between the two
    // operands.
    sb.append(getSource().toString(includeComments));
    sb.append(body[1].toString(includeComments));
    return sb;
  }

  @Override
  public void appendBodyTokens(TokenList tl, Tree[] body) {
    body[0].appendTokens(tl);
    tl.add(getSource());
    body[1].appendTokens(tl);
  }

  @Override
  protected TokenList getPrependedBodyTokens(TokenList tl, Tree[] body) {
    // Only the start operand contributes leading tokens, because it is leftmost.
    tl.addAll(body[0].getPrependedSourceTokens());
    return tl;
  }

  @Override
  protected TokenList getAppendedBodyTokens(TokenList tl, Tree[] body) {
    // Only the finish operand contributes trailing tokens, because it is rightmost.
    tl.addAll(body[1].getAppendedSourceTokens());
    return tl;
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    // Both bounds go through `intValue()`, so the range is built from int values whatever the
    // operands' own types.
    return Type.RANGE.valueOf(new com.torneno.core.data.Range(body[0].intValue(), body[1].intValue()));
  }
}
