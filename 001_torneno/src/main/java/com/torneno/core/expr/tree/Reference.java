/*
 * A node that yields a reference to the data behind its single child instead of the child's value.
 * Evaluation goes through eval0, which passes the unevaluated child array to
 * ByReference.referenceOf; the value-based eval is not a valid path and throws. String and token
 * output put the node's source token before the child, and copies follow the same immutable
 * pattern as the other tree nodes.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenCollection;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.exceptions.UncheckedScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public final class Reference extends Tree {
  public Reference(TokenText source, Tree dataToReference) {
    this(null, null, source, dataToReference);
  }

  private Reference(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Tree dataToReference) {
    super(lexicalEvalPath, lexicalContext, source, dataToReference);
  }

  protected Reference(Reference copy, Type castType) {
    super(copy, castType);
  }

  private Reference(Reference copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public Reference withChildren(Tree[] body) {
    return new Reference(this, body);
  }

  @Override
  public Reference withCastType(Type castType) {
    if (sameCastType(castType)) return this;
    return new Reference(this, castType);
  }

  @Override
  protected Reference defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // Only the first child is carried into the deferred copy; eval0 is where a body of any other
    // size is rejected.
    return new Reference(lexicalEvalPath, lexicalContext, source, getBody()[0]);
  }

  @Override
  public StringBuilder appendBodyString(StringBuilder sb, boolean includeComments) {
    sb.append(getSource().toString(includeComments));
    sb.append(getBody()[0].toString(includeComments));
    return sb;
  }

  @Override
  public void appendBodyTokens(TokenCollection tl, Tree[] body) {
    tl.add(this.getSource());
    getBody()[0].appendTokens(tl);
  }

  @Override
  public Value eval0(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
    final Tree[] body = getBody();
    // A null body or one of the wrong size, such as two children, is reported as a parse tree
    // error rather than a runtime one.
    if (body == null || body.length != 1) {
      throw new ParseTreeException("Could not obtain data item for context reference");
    }
    // The child nodes themselves go to referenceOf along with the path, so this node never
    // evaluates the child to a plain value first.
    final Value[] results = { ByReference.referenceOf(context, body, evalPath) };
    return results[0];
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    // Reaching this means a caller took the pre-evaluated values path; the exception is unchecked,
    // so the signature needs no throws clause.
    throw new UncheckedScriptException("Invalid Reference evaluation");
  }
}
