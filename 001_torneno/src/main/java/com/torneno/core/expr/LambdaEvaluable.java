/*
 * Turns a Rule into a callable lambda tied to the context it was defined in. Construction picks
 * that context. When the lambda has a local id outside the CT domain, a child LOCAL context
 * binding that id to this lambda is layered over the defining context, so the rule body can reach
 * the lambda by that id. Each eval runs the rule against this fixed context, using the caller's
 * context only to build the execution path. Naming, analysis, discovery and keyword support all
 * defer to the rule.
 */
package com.torneno.core.expr;

import com.torneno.core.Structure;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.discovery.DiscoveryBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.core.structure.StructureValue;

import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public final class LambdaEvaluable extends DefaultEvaluable implements RuleEvaluableRequiresTree {

  private final Rule rule;
  private final AppianScriptContext effectiveLexicalContext;
  private final EvalPath location;

  public LambdaEvaluable(EvalPath location, AppianScriptContext lexicalContext, Rule rule, Id localId) {
    this(String.valueOf(localId), rule, lexicalContext, location, localId);
  }

  private LambdaEvaluable(String name, Rule rule, AppianScriptContext lexicalContext, EvalPath location, Id localId) {
    super(name);
    this.rule = rule;
    this.location = location;
    // Built last because it wraps this object as a LAMBDA value; rule and location are assigned
    // first so the bound lambda already carries them.
    this.effectiveLexicalContext = createEffectiveLexicalContext(lexicalContext, location, localId);
  }

  private AppianScriptContext createEffectiveLexicalContext(AppianScriptContext lexicalContext, EvalPath location, Id localId) {
    // A null id or one in the CT domain adds no binding, and the defining context is used
    // unchanged.
    if (localId == null || localId.isDomain(Domain.CT)) {
      return lexicalContext;
    }

    AppianBindings bindings = AppianBindings.weakBindingOf(localId, Type.LAMBDA.valueOf(this), Domain.LOCAL);

    return AppianScriptContextBuilder
        .init()
        .bindings(bindings)
        .parent(lexicalContext)
        .domain(Domain.LOCAL)
        .buildChild();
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
  public Value eval(EvalPath evalPath, Tree content, String[] keywords, Object[] values, AppianScriptContext context) throws ScriptException {
    // The rule sees effectiveLexicalContext, not the caller's context, so names resolve where the
    // lambda was defined.
    return rule.eval(evalPath.lambdaExecutionContext(context, location), content, keywords, values, effectiveLexicalContext);
  }

  @Override
  public Value eval0(EvalPath evalPath, String[] keywords, Value[] values, AppianScriptContext context) throws ScriptException {
    return rule.eval(evalPath.lambdaExecutionContext(context, location), keywords, values, effectiveLexicalContext);
  }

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
    // Reports itself as not cacheable, whatever the rule reports.
    return false;
  }

  @Override
  public ReevaluationMetrics.Kind getMetricsKind() {
    return ReevaluationMetrics.Kind.LAMBDA;
  }

  @Override
  public String getMetricsName() {
    // Metrics list lambdas under the Greek letter lambda rather than the rule's name.
    return "\u03BB";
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
  public ResourceBoundCategory getResourceBoundCategory() {
    // A null rule falls back to NON_IO_BOUND.
    if (this.rule != null) {
      return rule.getResourceBoundCategory();
    }

    return ResourceBoundCategory.NON_IO_BOUND;
  }
}
