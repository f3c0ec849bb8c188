/*
 * Parse-tree node for a prefix reference operator applied to one expression. It prints and
 * tokenizes as its own source token followed by the operand. Evaluation overrides `eval0`, so the
 * operand is never evaluated as a child; instead `ByReference.referenceOf` builds a reference from
 * the unevaluated body and the script context. The value-based `eval` therefore always throws.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenList;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.exceptions.UncheckedScriptException;
import com.torneno.core.expr.portable.Value;

public final class Reference extends Tree {

  public Reference(TokenText source, Tree dataToReference) {
    this(null, null, source, dataToReference);
  }

  private Reference(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Tree dataToReference) {
    super(lexicalEvalPath, lexicalContext, source, dataToReference);
  }

  @Override
  protected Reference defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // Rebinds the same operand tree to the given lexical path and context.
    return new Reference(lexicalEvalPath, lexicalContext, source, getBody()[0]);
  }

  @Override
  public StringBuilder appendBodyString(StringBuilder sb, boolean includeComments) {
    // The operator token comes first, then the operand, because this is a prefix form.
    sb.append(getSource().toString(includeComments));
    sb.append(getBody()[0].toString(includeComments));
    return sb;
  }

  @Override
  public void appendBodyTokens(TokenList tl, Tree[] body) {
    tl.add(getSource());
    getBody()[0].appendTokens(tl);
  }

  @Override
  public Value eval0(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
    Tree[] body = getBody();
    // Exactly one operand is required; a missing or longer body is a parse error.
    if(body == null || body.length != 1) {
      throw new ParseTreeException("Could not obtain data item for context reference");
    }
    
    Value[] results = new Value[1]; 
    // Receives the whole body array, not an evaluated value, so `ByReference` decides how to
    // resolve the operand against the context.
    results[0] = ByReference.referenceOf(context, body, evalPath);
    return results[0];
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    // the #eval0 method inspects the context and directly creates the reference without invoking children
    throw new UncheckedScriptException("Invalid Reference evaluation");
  }
}
