/*
 * Builds a string by joining the string forms of its argument values in order. When printing or
 * collecting tokens, the source token is written once, right after the first child. For children
 * a, b and c with source "&", the text is "a&bc". Leading tokens come from the first child and
 * trailing tokens from the second. Analysis prefers a literal structure and otherwise reports
 * STRING.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenCollection;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.structure.StructureType;

/**
 * Tree that concatenates the string values of its children.
 */
public final class Cat extends Tree {
  public Cat(TokenText source, Tree... children){
    this(null, null, source, children);
  }
  private Cat(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Tree... children){
    super(lexicalEvalPath, lexicalContext, source, children);
  }
  /**
   * Empty string constructor
   */
  public Cat(TokenText source){
    // With no children the evaluated body is empty or null, and eval returns an empty string in
    // both cases.
    super((EvalPath) null, null, source);
  }
  protected Cat(Cat copy, Type castType) {
    super(copy, castType);
  }
  private Cat(Cat copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public Cat withChildren(Tree[] body) {
    return new Cat(this, body);
  }
  @Override
  public Cat withCastType(Type castType) {
    if(sameCastType(castType)) return this;
    return new Cat(this, castType);
  }

  @Override
  protected Cat defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new Cat(lexicalEvalPath, lexicalContext, source, getBody());
  }

  @Override
  public StringBuilder appendBodyString(StringBuilder sb, boolean includeComments) {
    Tree[] body = getBody();
    boolean init = true;
    for(Tree element: body) {
      sb.append(element.toString(includeComments));
      // The init flag makes the source text follow only the first element. A single child prints
      // as that child followed by the source.
      if(init) {
        sb.append(getSource().toString(includeComments));
        init = false;
      }
    }
    return sb;
  }

  @Override
  public void appendBodyTokens(TokenCollection tl, Tree[] body) {
    boolean init = true;
    for(Tree element: body) {
      element.appendTokens(tl);
      if(init) {
        tl.add(getSource());
        init = false;
      }
    }
  }

  @Override
  protected TokenCollection getPrependedBodyTokens(TokenCollection tl, Tree[] body) {
    // Reads body[0], so this step needs at least one child.
    tl.addAll(body[0].getPrependedSourceTokens());
    return tl;
  }

  @Override
  protected TokenCollection getAppendedBodyTokens(TokenCollection tl, Tree[] body) {
    // Reads body[1], so this step needs at least two children, and for more than two it ignores
    // the later ones.
    tl.addAll(body[1].getAppendedSourceTokens());
    return tl;
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    StringBuilder sb = new StringBuilder();
    // A null or empty body skips the loop and yields an empty string value.
    if(body != null && body.length > 0) {
      Session session = context.getSession();
      for(Value element: body) {
        // Each value is converted to string storage through the context's session and then
        // appended in argument order.
        sb.append(Type.STRING.castStorage(element, session));
      }
    }
    return Type.STRING.valueOf(sb.toString());
  }

  @Override
  public Structure analyze(StructureBindings bindings, Structure[] body) throws ScriptException {
    // A non-null literal analysis result wins, and only otherwise is the structure a plain STRING.
    Structure result = analyzeLiteral(bindings, body);
    if(result != null) {
      return result;
    }
    return new StructureType(Type.STRING);
  }
}
