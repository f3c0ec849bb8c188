/*
 * Base node for attribute-scoped access chains. Its children are evaluated while a named context
 * attribute temporarily holds a nested value, and the node's own value is that of its first child.
 * Text and token output print the first child, then this node's source text once, then the
 * remaining children.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenCollection;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public abstract class NestedAttribute extends Tree {
  public NestedAttribute(
      EvalPath lexicalEvalPath,
      AppianScriptContext lexicalContext,
      TokenText source,
      Tree... tree) {
    super(lexicalEvalPath, lexicalContext, source, tree);
  }

  protected NestedAttribute(NestedAttribute copy, Type castType) {
    super(copy, castType);
  }

  protected NestedAttribute(NestedAttribute copy, Tree[] body) {
    super(copy, body);
  }

  protected Value[] evalChildren(
      EvalPath evalPath,
      AppianScriptContext context,
      Id attribute,
      Value nestedValue,
      Tree[] body)
      throws ScriptException {

    // The prior binding is captured so the finally block restores it even when a child throws,
    // which keeps the binding limited to this evaluation.
    final Value previous = context.getAttribute(attribute);
    context.setAttribute(attribute, nestedValue);
    try {
      return super.evalChildren(evalPath, context, body);
    } finally {
      context.setAttribute(attribute, previous);
    }
  }

  protected Value[] evalChildren(
      EvalPath evalPath,
      AppianScriptContext context,
      Id attribute,
      Object nestedValue,
      Tree[] body)
      throws ScriptException {

    final Object previous = context.getAttribute(attribute);
    // This overload binds the raw object under the Id's key rather than under the Id itself.
    context.setAttribute(attribute.getKey(), nestedValue);
    try {
      return super.evalChildren(evalPath, context, body);
    } finally {
      context.setAttribute(attribute.getKey(), previous);
    }
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body)
      throws ScriptException {
    return body[0];
  }

  @Override
  public StringBuilder appendBodyString(StringBuilder sb, boolean includeComments) {
    Tree[] body = getBody();
    // The flag places the source text once, directly after the first element; a body [a, b] with a
    // source text of '.' prints a.b.
    boolean init = true;
    for (Tree element : body) {
      sb.append(element);
      if (init) {
        sb.append(getSource().toString(includeComments));
        init = false;
      }
    }
    return sb;
  }

  @Override
  public void appendBodyTokens(TokenCollection tl, Tree[] body) {
    boolean init = true;
    for (Tree element : body) {
      element.appendTokens(tl);
      if (init) {
        tl.add(getSource());
        init = false;
      }
    }
  }
}
