/*
 * Evaluates a square-bracket index expression such as foo[bar]. The first child is the value being
 * indexed and any further children are the indices. eval receives them already evaluated and
 * passes them to Data.select. withChildren and a changed cast type each produce a new Index; the
 * current node is left as it is.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.Data;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenCollection;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Represents an index expression -- [x], foo[bar], etc.
 */
public final class Index extends Tree {

  public Index( TokenText source, Tree... children ) {
    this(null, null, source, children);
  }

  private Index(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Tree... children) {
    super(lexicalEvalPath, lexicalContext, source, children);
  }

  protected Index(Index copy, Type castType) {
    super(copy, castType);
  }

  private Index(Index copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public Index withChildren(Tree[] body) {
    return new Index(this, body);
  }

  @Override
  public Index withCastType(Type castType) {
    // Returns this same node when the cast type is unchanged, so no copy is made.
    if (sameCastType(castType)) {
      return this;
    }
    return new Index(this, castType);
  }

  @Override
  protected Index defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // Rebuilds the node around the given lexical path and context, keeping the current source and
    // children.
    return new Index(lexicalEvalPath, lexicalContext, source, getBody());
  }

  @Override
  public Value eval( EvalPath evalPath, AppianScriptContext c, Value[] body ) {
    // Splits off the indexed value: for foo[bar], body is [foo, bar] and indices becomes [bar].
    Value[] indices = new Value[body.length-1];
    System.arraycopy( body, 1, indices, 0, body.length-1 );
    return Data.select( body[0], Select.indicesFrom_squareBrackets( indices ), null, c.getSession(), evalPath.isInsideSysRule());
  }

  @Override
  public StringBuilder appendBodyString(StringBuilder sb, boolean includeComments) {
    Tree[] body = getBody();
    // Adds no separators or brackets of its own; the printed form is each child's text in order.
    for (Tree element : body) sb.append(element.toString(includeComments));
    return sb;
  }

  @Override
  public void appendBodyTokens(TokenCollection tl, Tree[] body) {
    for (Tree element : body) element.appendTokens(tl);
  }

}
