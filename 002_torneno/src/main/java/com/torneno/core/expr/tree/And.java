/*
 * Implements the built-in logical function "and", identified under the FN domain. eval hands the
 * argument trees to the shared logical routine in LogicalFunction with the flag true, and defer0
 * rebuilds the node bound to a lexical eval path and context.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;

public final class And extends LogicalFunction implements Constants {

  public static final String FN_NAME = "and";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);
  
  public And() {
    // Builds an unbound instance whose Args is named "and", has no argument trees and wraps its
    // text in parentheses.
    this(null, null, new TokenText("and"), FN_ID, Args.newInstance("and"));
  }

  public And(TokenText source, Id id, Args args) {
    this(null, null, source, id, args);
  }

  private And(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  @Override
  protected And defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new And(lexicalEvalPath, lexicalContext, source, id, args);
  }

  @Override
  public String getName() {
    return FN_NAME;
  }

  @Override
  protected boolean eval(AppianScriptContext context, Tree[] args, EvalPath evalPath) throws ScriptException {
    return logical(evalPath, true, context, args);
  }
  
}
