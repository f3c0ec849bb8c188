/*
 * Represents a concatenation node: each child's value is cast to a string with the context's
 * session, and the pieces are joined in order into one string value. The source token holds the
 * operator text. When rendering text or tokens it is written once, right after the first child.
 * The token methods read body[0] and body[1], so they need at least two children. Structure
 * analysis gives a string type unless literal analysis already produced a result.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenList;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureType;
import com.torneno.core.expr.portable.common.Session;

public final class Cat extends Tree
{
  public Cat(final TokenText source, final Tree... children) {
    // Public trees start with no lexical path or context; defer0 supplies them through the private
    // constructor.
    this(null, null, source, children);
  }

  private Cat(final EvalPath lexicalEvalPath, final AppianScriptContext lexicalContext, final TokenText source, final Tree... children) {
    super(lexicalEvalPath, lexicalContext, source, children);
  }

  /**
   * Creates a node with no children.
   */
  public Cat(final TokenText source) {
    super(null, null, source);
  }

  @Override
  protected Cat defer0(final EvalPath lexicalEvalPath, final AppianScriptContext lexicalContext) {
    // Keeps the same source and children, only binding them to the given lexical path and context.
    return new Cat(lexicalEvalPath, lexicalContext, source, getBody());
  }

  @Override
  public StringBuilder appendBodyString(StringBuilder sb, boolean includeComments)
  {
    // Flag that makes the operator text appear exactly once, after the first element; children a
    // and b with source text t render as a, t, b.
    boolean init = true;
    for (Tree element : getBody())
    {
      sb.append(element.toString(includeComments));
      if (init)
      {
        sb.append(getSource().toString(includeComments));
        init = false;
      }
    }

    return sb;
  }

  @Override
  public void appendBodyTokens(final TokenList tl, final Tree[] body)
  {
    boolean init = true;
    for (Tree element : body)
    {
      element.appendTokens(tl);
      if (init)
      {
        tl.add(getSource());
        init = false;
      }
    }
  }
  
  @Override
  protected TokenList getPrependedBodyTokens(final TokenList tl, final Tree[] body)
  {
    // Leading tokens come from the first child and trailing tokens from the second, which is why
    // at least two children are needed.
    tl.addAll(body[0].getPrependedSourceTokens());
    return tl;
  }
  
  @Override
  protected TokenList getAppendedBodyTokens(final TokenList tl, final Tree[] body)
  {
    tl.addAll(body[1].getAppendedSourceTokens());
    return tl;
  }
  
  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    StringBuilder sb = new StringBuilder();
    // A null or empty body yields the empty string.
    if (body != null && body.length > 0) {
      Session session = context.getSession();
      for (Value element : body) {
        // Each value is cast with the context's session before being appended, in child order.
        sb.append(Type.STRING.castStorage(element, session));
      }
    }
    return Type.STRING.valueOf(sb.toString());
  }
  
  @Override
  public Structure analyze(final StructureBindings bindings, final Structure[] body) throws ScriptException {
    // A non-null result from literal analysis takes precedence; otherwise the result is only known
    // to be a string.
    final Structure result = analyzeLiteral(bindings, body);
    if (result != null) return result;
    
    return new StructureType(Type.STRING);
  }
}
