package com.torneno.core.expr.signal;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.IsLambda;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;

/**
 * Represents the definition of a lambda.
 *
 * The goal of this signal is to prevent any of the signals contained within the
 * lambda definition from being included in the signal graph above them as
 * lambdas can be reused throughout a script.
 *
 * IsDeclaration & its derivatives are operating on the original, non-lifted tree
 * so instead of casting back to what we know is a IsLambda & getting the original
 * tree back, we just make this IsLambda.
 */
final class LambdaDefinitionSignal extends NonPropagatingSignal implements IsLambda {

  /**
   * The id is in the LAMBDA domain and built from the definition's eval path, so each definition
   * site gets its own id.
   */
  private final transient Id lambdaId;

  private final class LambdaSignalTree extends SignalTree implements IsLambda {

    public LambdaSignalTree() {
      super(LambdaDefinitionSignal.this);
    }

    public LambdaSignalTree(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext,
        SignalTree source) {
      super(lexicalEvalPath, lexicalContext, source);
    }

    @Override
    protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
      // Deferred copies stay LambdaSignalTrees, so they still count as IsLambda.
      return new LambdaSignalTree(lexicalEvalPath, lexicalContext, this);
    }
  }

  public LambdaDefinitionSignal(SignalBuilder builder) {
    super(builder);
    // The definition is always marked constant.
    this.constant();
    this.lambdaId = new Id(Domain.LAMBDA, builder.getEvalPath().toString());
  }

  @Override
  public SignalTree signalTree() {
    return new LambdaSignalTree();
  }

  @Override
  protected Value reevaluate0(EvalPath evalPath, AppianScriptContext context)
      throws ScriptException {
    // This only evaluates the update tree with the given path and context.
    return update.eval(evalPath, context);
  }

  @Override
  protected Signal newSignalBasedOnBoundSignal(SignalBuilder signalBuilder) {
    // A call whose binding resolves to this lambda becomes a RuleSignal, built from the call's
    // builder with this signal as the bound signal.
    return new RuleSignal(signalBuilder.boundSignal(this));
  }

  @Override
  protected ExpressionRuntimeException convertException(Exception e) {
    // An ExpressionRuntimeException is passed through unchanged; any other exception is wrapped.
    if (e instanceof ExpressionRuntimeException) {
      return (ExpressionRuntimeException) e;
    }
    return new ExpressionRuntimeException(e);
  }

  @Override
  protected Id getEffectiveId() {
    return lambdaId;
  }
}
