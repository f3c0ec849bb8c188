/*
 * Implements the nor logical function as an immutable tree node built by a factory or from parsed
 * source. Copy constructors produce nodes for new children, a new cast type or a deferred lexical
 * scope. Both evaluation paths call LogicalFunction.logical with the flag false, the same call Or
 * makes, and return the inverse, so for the same inputs Nor is always the opposite of Or.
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

public final class Nor extends LogicalFunction {

  public static final String FN_NAME = "nor";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  /**
   * The no-argument factory method gives a node that carries the function name as its source token
   * and an argument set built from that name; the other method wraps a parsed call.
   */
  public static SpecialFactory getSpecialFactory() {
    return new SpecialFactory() {
      @Override
      public SpecialFunction newInstance() {
        return new Nor();
      }
      @Override
      public SpecialFunction newInstance(TokenText source, Id id, Args args) {
        return new Nor(source, id, args);
      }
    };
  }

  public Nor() {
    this(null, null, new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public Nor(TokenText source, Id id, Args args) {
    super(null, null, source, id, args);
  }

  private Nor(
      EvalPath lexicalEvalPath,
      AppianScriptContext lexicalContext,
      TokenText source,
      Id id,
      Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  protected Nor(Nor copy, Type castType) {
    super(copy, castType);
  }

  private Nor(Nor copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public Nor withChildren(Tree[] body) {
    return new Nor(this, body);
  }

  @Override
  public Nor withCastType(Type castType) {
    if (sameCastType(castType)) {
      return this;
    }
    return new Nor(this, castType);
  }

  @Override
  protected Nor defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // The rebuilt node keeps the source, id and arguments and binds them to the given lexical path
    // and context.
    return new Nor(lexicalEvalPath, lexicalContext, source, id, args);
  }

  @Override
  public String getName() {
    return FN_NAME;
  }

  @Override
  protected final boolean eval(AppianScriptContext context, Tree[] args, EvalPath evalPath)
      throws ScriptException {
    return !logical(evalPath, false, context, args);
  }

  @Override
  protected boolean eval(AppianScriptContext context, Value[] body) {
    return !logical(context, body, false);
  }
}
