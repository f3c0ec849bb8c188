/*
 * Marks the spot for a data source value in an expression. The node carries only the datasource
 * function name and its arguments and cannot be run. Deferring, evaluation with pre-evaluated
 * values and lifting all throw.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.signal.LiftedTree;
import com.torneno.core.expr.signal.Unsupported;
import com.torneno.core.expr.signal.UnsupportedSignalOperation;

/**
 * This function is a placeholder point indicator for Data Source values
 */
public final class Datasource extends SpecialFunction implements Unsupported {

  public final static String FN_NAME = "datasource";
  public final static Id FN_ID = new Id(Domain.FN, FN_NAME);
  
  public Datasource() {
    // Uses the function name as both the source text and the name for the argument set.
    this(new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public Datasource(TokenText source, Id id, Args args) {
    // Always starts with no lexical path or context, since deferring is not supported.
    super(null, null, source, id, args);
  }
  
  @Override
  protected Tree defer0(final EvalPath lexicalEvalPath, final AppianScriptContext lexicalContext) {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public Value eval(final EvalPath evalPath, final AppianScriptContext context, final Value[] body) {
    // Always throws a ParseTreeException, whatever the arguments.
    throw new ParseTreeException("Cannot evaluate the 'datasource' function with pre-evaluated parameters");
  }
  
  @Override
  protected LiftedTree lift(LiftedTree[] body, Id withBindingId, Id loadBindingId) {
    // Lifting is rejected with an error that carries this function's id.
    throw new UnsupportedSignalOperation(id);
  }
}
