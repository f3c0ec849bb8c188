/*
 * Implements nand as the negation of an all-true test over the arguments, using
 * LogicalFunction.logical with b true and its short-circuit scan.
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

public final class Nand extends LogicalFunction implements Constants
{

  public static final String FN_NAME = "nand";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  public Nand() {
    this(null, null, new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public Nand(TokenText source, Id id, Args args) {
    this(null, null, source, id, args);
  }

  private Nand(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  @Override
  protected Nand defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new Nand(lexicalEvalPath, lexicalContext, this.source, this.id, this.args);
  }

  @Override
  public String getName()
  {
    return FN_NAME;
  }

  @Override
  protected final boolean eval(AppianScriptContext context, Tree[] args, EvalPath evalPath) throws ScriptException
  {
    // logical returns false at the first false item, which makes nand true; when no item is false,
    // nand is false. So nand(true, true) gives false and nand(true, false) gives true.
    return !logical(evalPath, true, context, args);
  }
}
