package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Implements the FORCEALLOWPARALLELEVALUATION special function: its one argument is evaluated on an
 * eval path that allows parallel evaluation even where the path would otherwise require serial
 * evaluation.
 */
public final class ForceAllowParallelEvaluation extends PublicSpecialFunction implements SupportsProjection {

  public static final String FN_NAME = "forceallowparallelevaluation_appian_internal";
  /**
   * The function id sits in the system domain under the internal name.
   */
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  /**
   * Returns a SpecialFactory for this special function.
   *
   * @return a SpecialFactory
   */
  public static SpecialFactory getSpecialFactory() {
    return new SpecialFactory() {

      @Override
      public SpecialFunction newInstance() {
        return new ForceAllowParallelEvaluation();
      }

      @Override
      public SpecialFunction newInstance(TokenText source, Id id, Args args) {
        return new ForceAllowParallelEvaluation(source, id, args);
      }

    };
  }

  public ForceAllowParallelEvaluation() {
    // Built with no arguments; the factory uses this when there is no parsed source.
    this(null, null, new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public ForceAllowParallelEvaluation(TokenText source, Id id, Args args) {
    this(null, null, source, id, args);
  }

  private ForceAllowParallelEvaluation(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id,
                         Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  protected ForceAllowParallelEvaluation(ForceAllowParallelEvaluation copy, Type castType) {
    super(copy, castType);
  }

  private ForceAllowParallelEvaluation(ForceAllowParallelEvaluation copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public ForceAllowParallelEvaluation withChildren(Tree[] body) {
    return new ForceAllowParallelEvaluation(this, body);
  }

  @Override
  public ForceAllowParallelEvaluation withCastType(Type castType) {
    if (sameCastType(castType)) {
      return this;
    } else {
      return new ForceAllowParallelEvaluation(this, castType);
    }
  }

  @Override
  protected ForceAllowParallelEvaluation defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new ForceAllowParallelEvaluation(lexicalEvalPath, lexicalContext, this.source, this.id, this.args);
  }

  @Override
  public final Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
    // Exactly one argument is accepted; any other count fails at evaluation, not at parse time.
    if (body.length != 1) {
      throw new ParseTreeException("Too many parameters for " + FN_ID
          + " function; expected 1 parameter, but found " + body.length + " parameters.");
    }
    Type outputType = getCastType();
    // The clause takes this call's cast type, so its result is cast the same way the call's would
    // be.
    Tree clause = body[0].withCastType(outputType);
    // The clause runs at argument position 0 on an eval path that forces parallel evaluation to be
    // allowed, which nested evaluation inherits.
    return clause.eval(evalPath.addPosition(0).setFlag(EvalPath.FORCE_ALLOW_PARALLEL_UNSAFE), context);
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    // Arguments cannot be pre-evaluated, since the clause must run under the eval
    // path.
    throw new ParseTreeException("Cannot evaluate the '" + FN_NAME + "' function with pre-evaluated parameters");
  }

}
