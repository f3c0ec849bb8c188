package com.torneno.core.expr.tree;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.DefaultEvaluable;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Projection;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.DiscoveryBindings;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.signal.LiftedFreeformRule;
import com.torneno.core.expr.signal.LiftedTree;

import java.util.Set;

/**
 * A call to a rule; evaluation and analysis are delegated to the Rule together with the call's
 * keywords.
 */
public class FreeformRule extends DeferredTreeEvaluable implements IsFreeformRule {

  private final Rule rule;

  public FreeformRule(TokenText source, Rule rule, Args args) {
    this(null, null, source, rule, args);
  }

  private FreeformRule(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Rule rule, Args args) {
    super(lexicalEvalPath, lexicalContext, source, rule.getId(), args);
    this.rule = rule;
  }

  @Override
  protected FreeformRule defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new FreeformRule(lexicalEvalPath, lexicalContext, source, rule, args);
  }

  public Rule getRule() {
    return rule;
  }

  @Override
  public final Value eval0(EvalPath evalPath, AppianScriptContext context) {
    try {
      return eval(evalPath, context, getBody());
    } catch (Exception e) {
      // Any exception is converted and tagged with this node and the rule id.
      throw AppianScriptException.convert(e, this, id);
    }
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException {
    return evalImmediate(evalPath, context, body);
  }

  @Override
  public Value evalWrapped(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
    try {
      // If any argument is a deferred literal, arguments are evaluated up front through
      // evalImmediate instead of passing Trees to the rule.
      for (Tree check : body) {
        if (check instanceof IsDeferredArgumentLiteral) {
          return evalImmediate(evalPath, context, body);
        }
      }
      return rule.eval(evalPath, keywords, body, context);
    } catch (DefaultEvaluable.SwitchToProjection e) {
      return evalImmediate(evalPath, context, body);
    }
  }

  private Value evalImmediate(EvalPath evalPath, AppianScriptContext context, Object[] body) throws ScriptException {
    // A non-null projected id replaces the rule call entirely.
    Value projectedId = Projection.supplementProjectedId(evalPath, context, id, body, keywords);
    if (projectedId != null) {
      return projectedId;
    }
    return rule.eval(evalPath, keywords, body, context);
  }

  @Override
  protected Structure[] analyzeChildren(StructureBindings bindings) throws ScriptException {
    return analyzeChildren(bindings, getBody());
  }

  @Override
  public Structure analyze(StructureBindings bindings, Structure[] body) throws ScriptException {
    // A literal analysis result takes precedence; a null rule gives an unknown structure.
    Structure result = analyzeLiteral(bindings, body);
    if (result != null) {
      return result;
    }
    if (rule != null) {
      return rule.analyze(bindings, keywords, body);
    }
    return Structure.unknown();
  }

  @Override
  public void discover(DiscoveryBindings bindings) throws ScriptException {
    //Let all child nodes discover themselves
    Tree[] body = getBody();
    for (int i = 0; i < body.length; i++) {
      //for each parameter, complete a binding pass within a new scope and discover the current parameter
      Tree tree = body[i];
      // Implicit bindings are looked up by keyword for a named argument, otherwise by position.
      Set<Id> implicitBindingsForInput = keywords != null && keywords[i] != null ? rule.getImplicitBindingsForInput(keywords[i]) : rule
          .getImplicitBindingsForInput(i);
      // Each argument gets a fresh scope so one argument's implicit bindings do not reach its
      // siblings or the caller.
      DiscoveryBindings localBindings = new DiscoveryBindings(bindings);
      //set default domain
      localBindings.setDefaultDomain(Domain.FV);

      //set unknown ids derived from first pass on shallow copy (iterator initial pass,
      //rule-specific bindings, which have to be initially unknown)
      for (Id implicitId : implicitBindingsForInput) {
        // Implicit bindings start unknown because their structure is only known once the rule
        // runs.
        localBindings.put(implicitId, Structure.unknown());
      }
      tree.discover(localBindings);
    }

    bindings.evaluable(id, rule, TokenText.getLine(source));
    bindings.collectDeferredTreeEvaluable(this);

    if (rule != null) {
      // The rule body is discovered only when discovery is within rules and the rule is not
      // already recorded by uuid or name, so the same rule is not walked twice.
      boolean isWithinRuleBody = bindings.isWithinRules() &&
          !bindings.getRuleUuids().contains(rule.getUuid()) &&
          !bindings.getRuleNames().contains(rule.getName());
      if (isWithinRuleBody) {
        bindings.setCurrentParentRule(this);
        rule.discover(bindings, keywords, getBody());
        bindings.popCurrentParentRule();
      }
    }
  }

  @Override
  protected LiftedTree lift(LiftedTree[] body, Id withBindingId, Id loadBindingId) {
    return new LiftedFreeformRule(this, body, withBindingId, loadBindingId);
  }

  public FreeformRule liftRule() {
    // The constructor does not copy withBindingId or loadBindingId, so they are carried over by
    // hand.
    FreeformRule fn = new FreeformRule(getLexicalEvalPath(), getLexicalContext(), source, rule.lift(), args);
    fn.withBindingId = withBindingId;
    fn.loadBindingId = loadBindingId;
    return fn;
  }
}
