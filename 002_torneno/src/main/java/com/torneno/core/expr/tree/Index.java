/*
 * Evaluates x[y] indexing. The children are the indexed expression followed by the index
 * expressions. eval receives them already evaluated, takes the first as the source and passes the
 * rest, together with the session, to Data.select. Text and token output concatenate the children
 * in order.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.Data;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenList;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.Value;

/**
 * Index
 *
 * x[y] ==> Index(x, y)
 *
 */
public final class Index extends Tree {

  public Index(final Tree... body) {
    this(null, null, body);
  }

  private Index(final EvalPath lexicalEvalPath, final AppianScriptContext lexicalContext, final Tree... body) {
    super(lexicalEvalPath, lexicalContext, null, body);
  }

  @Override
  protected Index defer0(final EvalPath lexicalEvalPath, final AppianScriptContext lexicalContext) {
    return new Index(lexicalEvalPath, lexicalContext, getBody());
  }

  @Override
  public Value eval(final EvalPath evalPath, final AppianScriptContext context, final Value[] body) {
    // The first value is the source and the remaining values are indices in order. A body of [x,
    // 1, 2] selects from x with indices [1, 2]. At least one child is needed for the array size to
    // be valid.
    final Value[] indices = new Value[body.length - 1];
    System.arraycopy(body, 1, indices, 0, body.length - 1);
    return Data.select(body[0], indices, null, context.getSession());
  }

  @Override
  public StringBuilder appendBodyString(final StringBuilder sb, final boolean includeComments) {
    // Each child's text is appended in order, with no brackets or separators added here.
    final Tree[] body = getBody();
    for (final Tree element : body) {
      sb.append(element.toString(includeComments));
    }
    return sb;
  }

  @Override
  public void appendBodyTokens(final TokenList tl, final Tree[] body) {
    for (final Tree element : body) {
      element.appendTokens(tl);
    }
  }
}
