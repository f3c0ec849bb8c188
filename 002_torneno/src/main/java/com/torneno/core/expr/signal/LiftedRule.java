package com.torneno.core.expr.signal;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.RuleBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.Rule;

/**
 * Adapter {@link Rule} in signal evaluation.
 */
public final class LiftedRule extends Rule {

  public LiftedRule(RuleBuilder builder) {
    // The builder must hold a non-lifted parse, because evalBody lifts the parse tree itself.
    super(builder.assertNonLiftedParse());
  }

  @Override
  protected void onBeforeRuleEval(RuleBindings ruleInputBindings, Object[] body, AppianScriptContext context) {
    // Pushes the rule input ids with their argument values. onAfterRuleEval pops them.
    context.pushRuleBindingsSignals((Id[])ruleInputBindings.keySet().toArray(new Id[0]), body);
  }

  /**
   * Evaluates the lifted parse tree against the bodyContext.
   */
  @Override
  protected Value evalBody(EvalPath evalPath, Parse parse, AppianScriptContext bodyContext, Type[] parameterType, Object...args) throws ScriptException {
    // This must run before the lifted tree is evaluated, because that tree resolves its inputs
    // through these argument signals.
    associateBodyContextWithArgumentSignals(bodyContext, parameterType, args);

    // associateBodyContextWithArgumentSignals() gives each input signal knowledge of the bodyContext
    // and the binding type, so the lifted tree below can resolve its inputs through them.
    Tree tree = parse.getParseTree().lift();
    Value result = tree.eval(evalPath, bodyContext);

    RuleSignal ruleSignal;
    // The caller must have pushed a RuleSignal. If it did not, evaluation fails here instead of
    // linking the body to the wrong parent.
    Signal parent = bodyContext.peekRuleSignal();
    // The rule signal on top of the context must be a RuleSignal.
    SignalPreconditions.checkState(parent != null, "Evaluating LiftedRule body - expected RuleSignal to be pushed: %s", this);
    SignalPreconditions.checkState(parent instanceof RuleSignal, "Evaluating LiftedRule body - expected parent to be instance of RuleSignal: %s", parent);
    ruleSignal = (RuleSignal)parent;

    Signal bodySignal = (Signal)result.getValue();
    // Links the body signal under the rule signal, then takes the rule signal off the deferred
    // list.
    bodySignal.addParent(ruleSignal);
    bodyContext.deregisterDeferredSignal(ruleSignal);

    ruleSignal.discoverEffectiveDependencies();
    ruleSignal.setBodySignal(bodySignal);

    // A non-constant rule whose body signal is constant is registered with bodyContext.
    if (! ruleSignal.isConstant() && bodySignal.isConstant()) {
      bodyContext.registerRuleWithConstantBody(ruleSignal);
    }

    // A snapshot of the result is returned.
    return result.snapshot(evalPath, bodyContext);
  }

  /**
   * Each argument must be a SignalTree. parameterType is read at the same index, so it needs at
   * least args.length entries.
   */
  private void associateBodyContextWithArgumentSignals(AppianScriptContext bodyContext, Type[] parameterType, Object...args) {
    for (int i=0; i<args.length; i++) {
      Object arg = args[i];
      SignalPreconditions.checkArgument(arg instanceof Signal.SignalTree, "Expected argument to be a SignalTree: %s", arg);

      AbstractSignal argSignal = (AbstractSignal)((Signal.SignalTree)arg).getSignal().cast();
      argSignal.setBindingContext(bodyContext);

      // Annotate the type of parameter when bound.
      argSignal.setBindingType(parameterType[i]);
    }
  }

  @Override
  protected void onAfterRuleEval(AppianScriptContext context) {
    // Pops the bindings pushed in onBeforeRuleEval.
    context.popBindings();
  }
}
