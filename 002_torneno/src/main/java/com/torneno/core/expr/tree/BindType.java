/*
 * Declares the bindtype function as a node that refuses every evaluation route shown. Deferring
 * throws UnsupportedOperationException, eval with pre-evaluated values throws ParseTreeException,
 * and lift throws UnsupportedSignalOperation carrying the function's Id.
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
 * The bindtype function; it cannot be deferred, evaluated with pre-evaluated parameters or lifted.
 */
public final class BindType extends SpecialFunction implements Unsupported {
  public static final String FN_NAME = "bindtype";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  /**
   * Builds a default instance whose source text is the function name and whose argument list comes
   * from Args.newInstance.
   */
  public BindType() {
    this(new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public BindType(TokenText source, Id id, Args args) {
    super(null, null, source, id, args);
  }

  @Override protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
     throw new UnsupportedOperationException();
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    throw new ParseTreeException("Cannot evaluate the 'bindType' function with pre-evaluated parameters");
  }

  @Override protected LiftedTree lift(LiftedTree[] body, final Id withBindingId, final Id loadBindingId) {
    throw new UnsupportedSignalOperation(id);
  }
}
