/*
 * Evaluates a prefix dereference node over one child tree: the child is evaluated first, and its
 * value is unwrapped when it holds a reference. A ContextReference yields its own value, an Id is
 * looked up as an attribute of the evaluation context, and any other value passes through
 * unchanged. Printing and token output put the operator's source text ahead of the child's.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.CoreConfiguration;
import com.torneno.core.data.ContextReference;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenList;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.exceptions.UncheckedScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.suite.cfg.ConfigurationFactory;

public final class Dereference extends Tree {
  /**
   * Fetched once when the class loads and shared by all instances; eval asks it on every call
   * whether references are allowed.
   */
  private static final CoreConfiguration config = (CoreConfiguration) ConfigurationFactory.getConfiguration
      (CoreConfiguration.class);

  public Dereference(TokenText source, Tree dataToReference) {
    this(null, null, source, dataToReference);
  }

  private Dereference(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Tree dataToReference) {
    super(lexicalEvalPath, lexicalContext, source, dataToReference);
  }

  @Override
  protected Dereference defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // Reuses the same source token and child and only attaches the lexical path and context.
    return new Dereference(lexicalEvalPath, lexicalContext, source, getBody()[0]);
  }

  @Override
  public StringBuilder appendBodyString(StringBuilder sb, boolean includeComments) {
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
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException {
    // Checked before the operand is inspected, so with references disabled even a plain value
    // fails instead of passing through.
    if (!config.isReferenceSupported()) {
      throw new UncheckedScriptException("References not supported");
    }

    Value referenceValue = body[0];
    Object object = referenceValue.getValue();
    if (object instanceof ContextReference) {
      ContextReference contextReference = (ContextReference) object;
      return contextReference.getValue();
    }
    else if (object instanceof Id) {
      Id reference = (Id) object;
      return context.getAttribute(reference);
    }
    else {
      // Not a reference: a number operand, for example, comes back as the same Value.
      return referenceValue;
    }
  }
}
