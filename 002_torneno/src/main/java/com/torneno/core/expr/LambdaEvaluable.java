/*
 * Wraps a lambda Rule together with the context it was defined in, so the rule always runs against
 * that lexical context. During each call, the caller's execution context is pushed onto the
 * lexical context. Construction can first derive an effective context that binds the lambda's
 * local id to a global lambda id built from the definition location. Most Evaluable and analysis
 * methods delegate to the rule. Caching is off, and metrics report a fixed lambda kind and name.
 */
package com.torneno.core.expr;

import com.torneno.core.Structure;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.bind.DiscoveryBindings;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.signal.Liftable;
import com.torneno.core.expr.signal.Signal;
import com.torneno.core.expr.signal.SignalBuilder;
import com.torneno.core.expr.signal.SignalFactory;
import com.torneno.core.structure.StructureValue;
import com.torneno.sail.ReevaluationMetrics;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Evaluates a lambda rule within its effective lexical context.
 */
@NotThreadSafe
public class LambdaEvaluable extends DefaultEvaluable implements RuleEvaluable, Liftable<LambdaEvaluable> {

  private final Rule rule;
  private final AppianScriptContext effectiveLexicalContext;
  private final EvalPath location;

  public LambdaEvaluable(EvalPath location, AppianScriptContext lexicalContext, Rule rule, Id localId) {
    // The name handed to the superclass is String.valueOf(localId), which is "null" when there is
    // no id. getName is overridden to read the rule's name anyway.
    this(String.valueOf(localId), rule, lexicalContext, location, localId);
  }

  private LambdaEvaluable(String name, Rule rule, AppianScriptContext lexicalContext, EvalPath location, Id localId) {
    this(name, rule, createEffectiveLexicalContext(lexicalContext, location, localId), location);
  }

  private LambdaEvaluable(String name, Rule rule, AppianScriptContext effectiveLexicalContext, EvalPath location) {
    super(name);
    this.rule = rule;
    this.location = location;
    this.effectiveLexicalContext = effectiveLexicalContext;
  }

  /**
   * Unless the local id is missing or in the CT domain, returns a child of the lexical context in which the local id is
   * bound to a global lambda id derived from the location.
   */
  private static AppianScriptContext createEffectiveLexicalContext(AppianScriptContext lexicalContext, EvalPath location, Id localId) {
    // Without a local id, or with one in the CT domain, no binding is added and the lexical
    // context is used directly.
    if (localId == null || localId.isDomain(Domain.CT)) {
      return lexicalContext;
    }

    // The global id comes from the location string, so lambdas defined at different locations get
    // different ids and one location always gets the same id.
    Value<Id> globalId = Type.ID_REFERENCE.valueOf(new Id(Domain.LAMBDA, location.toString()));

    // Bind the local id to the global id
    AppianBindings bindings = new AppianBindings(localId, globalId);
    // The child context defaults to the LOCAL domain, so a bare reference to the local name
    // resolves through this binding.
    bindings.setDefaultDomain(Domain.LOCAL);

    return AppianScriptContextBuilder //
        .init() //
        .bindings(bindings) //
        .parent(lexicalContext) //
        .domain(Domain.LOCAL) //
        .buildChild();
  }

  @Override
  public LambdaEvaluable lift() {
    // Lifting keeps the existing effective context and location and lifts only the rule. This
    // private constructor path skips building another context.
    return new LambdaEvaluable(name, rule.lift(), effectiveLexicalContext, location);
  }

  public EvalPath getLocation() {
    return location;
  }

  public Rule getRule() {
    return rule;
  }

  public AppianScriptContext getContext() {
    return effectiveLexicalContext;
  }

  @Override
  public String toString() {
    return rule.toString();
  }

  @Override
  public Value eval(EvalPath evalPath, String[] keywords, Object[] body, AppianScriptContext executionContext) throws ScriptException {
    // The caller's chain-trees flag is saved here so the finally block can restore it, even when
    // the rule throws.
    boolean insideOfChain = executionContext.shouldListOfSaveBeChainTrees();
    try {
      executionContext.setListOfSaveAsChainTrees(false);
      // Pushing onto the shared effective context is why instances are not thread safe. Each push
      // is paired with the pop in the finally block.
      effectiveLexicalContext.pushLambdaExecutionContext(executionContext);
      // The rule sees the lexical context, not the caller's context; the caller's context is
      // reachable only through the pushed entry.
      return rule.eval(evalPath, keywords, body, effectiveLexicalContext);
    } finally {
      effectiveLexicalContext.popLambdaExecutionContext();
      executionContext.setListOfSaveAsChainTrees(insideOfChain);
    }
  }

  @Override
  public Value eval0(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext executionContext) throws ScriptException {
    // Follows the same save, push, evaluate, pop and restore steps as eval, but passes already
    // evaluated values.
    boolean insideOfChain = executionContext.shouldListOfSaveBeChainTrees();
    try {
      executionContext.setListOfSaveAsChainTrees(false);
      effectiveLexicalContext.pushLambdaExecutionContext(executionContext);
      return rule.eval0(evalPath, keywords, value, effectiveLexicalContext);
    } finally {
      effectiveLexicalContext.popLambdaExecutionContext();
      executionContext.setListOfSaveAsChainTrees(insideOfChain);
    }
  }

  // Evaluable Implementation

  @Override
  public String getName() {
    return rule.getName();
  }

  @Override
  public void setName(String name) {
    rule.setName(name);
  }

  @Override
  public boolean supportsKeywords() {
    return rule.supportsKeywords();
  }

  @Override
  public boolean supportsReferences() {
    return rule.supportsReferences();
  }

  @Override
  public boolean isCacheable() {
    // Lambdas are never cacheable, whatever the wrapped rule would report.
    return false;
  }

  @Override
  public ReevaluationMetrics.Kind getMetricsKind() {
    return ReevaluationMetrics.Kind.LAMBDA;
  }

  private static final String LAMBDA_SYMBOL = "\u03BB";

  @Override
  public String getMetricsName() {
    // Every instance reports this same metrics name, unlike getName, which comes from the rule.
    return LAMBDA_SYMBOL;
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) throws ScriptException {
    return rule.analyze(bindings, keywords, body);
  }

  @Override
  public StructureValue analyzeLiteral(StructureBindings bindings, String[] keywords, Structure... body) throws ScriptException {
    return rule.analyzeLiteral(bindings, keywords, body);
  }

  @Override
  public void discover(DiscoveryBindings bindings, String[] keywords, Tree... body) throws ScriptException {
    rule.discover(bindings, keywords, body);
  }

  @Override
  public Signal newSignal(SignalBuilder builder) throws ScriptException {
    return SignalFactory.newRule(builder);
  }
}
