/*
 * Implements the logical nor function, registered under the function name "nor". eval runs the
 * same logical call that Or makes, with the same false flag, and returns its opposite. defer0
 * copies the source, id and args into a node bound to a lexical path and context.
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

public final class Nor extends LogicalFunction implements Constants {

  public static final String FN_NAME = "nor";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  public Nor() {
    this(null, null, new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public Nor(TokenText source, Id id, Args args) {
    this(null, null, source, id, args);
  }

  private Nor(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  protected Nor defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new Nor(lexicalEvalPath, lexicalContext, this.source, this.id, this.args);
  }

  public String getName() {
    return FN_NAME;
  }

  /**
   * The result is the negation of what Or computes for the same arguments, so nor(a, b) is true
   * only where or(a, b) is false.
   */
  protected final boolean eval(AppianScriptContext context, Tree[] args, EvalPath evalPath) throws ScriptException {
    return !logical(evalPath, false, context, args);
  }

}
