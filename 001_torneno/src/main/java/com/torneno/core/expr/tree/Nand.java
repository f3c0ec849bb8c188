/*
 * Implements the nand logical function as an immutable expression-tree node. A factory builds
 * instances either with a default name token and arguments or from parsed source. Copy
 * constructors produce changed nodes for new children, a new cast type or a deferred lexical
 * scope. Evaluation calls LogicalFunction.logical with the flag true and inverts the result, both
 * for unevaluated argument trees and for already evaluated values.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public final class Nand extends LogicalFunction {

  public static final String FN_NAME = "nand";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  /**
   * Both factory methods return a new Nand; the no-argument form uses the function's own name as
   * the source token and an argument set created from that name.
   */
  public static SpecialFactory getSpecialFactory() {
    return new SpecialFactory() {
      @Override
      public SpecialFunction newInstance() {
        return new Nand();
      }
      @Override
      public SpecialFunction newInstance(TokenText source, Id id, Args args) {
        return new Nand(source, id, args);
      }
    };
  }

  public Nand() {
    this(null, null, new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public Nand(TokenText source, Id id, Args args) {
    this(null, null, source, id, args);
  }

  private Nand(
      EvalPath lexicalEvalPath,
      AppianScriptContext lexicalContext,
      TokenText source,
      Id id,
      Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  protected Nand(Nand copy, Type castType) {
    super(copy, castType);
  }

  private Nand(Nand copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public Nand withChildren(Tree[] body) {
    return new Nand(this, body);
  }

  @Override
  public Nand withCastType(Type castType) {
    // Returning the same node when the cast type is unchanged avoids a needless copy.
    if (sameCastType(castType)) {
      return this;
    }
    return new Nand(this, castType);
  }

  @Override
  protected Nand defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new Nand(lexicalEvalPath, lexicalContext, source, id, args);
  }

  @Override
  public String getName() {
    return FN_NAME;
  }

  @Override
  protected final boolean eval(AppianScriptContext context, Tree[] args, EvalPath evalPath)
      throws ScriptException {
    return !logical(evalPath, true, context, args);
  }

  @Override
  protected boolean eval(AppianScriptContext context, Value[] body) {
    return !logical(context, body, true);
  }
}
