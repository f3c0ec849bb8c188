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
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.discovery.Discovery;
import com.torneno.core.expr.discovery.DiscoveryBindings;
import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.tree.visitor.TreeVisitor;

import java.util.Set;
import java.util.function.Function;

/**
 * A call to a rule; evaluation and analysis are delegated to the Rule together with the call's
 * keywords. The rule is looked up again by id when the call is evaluated, so a rule substituted in
 * the evaluation's environment is the one called; the rule found at parse time is the fallback. A
 * call bound to a rule always calls that rule.
 */
public class FreeformRule extends DeferredTreeEvaluable implements IsFreeformRule {

  private final Rule rule;
  private final boolean ruleBound;

  public FreeformRule(TokenText source, Rule rule, Args args) {
    this(null, null, source, rule, args, false);
  }

  private FreeformRule(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Rule rule, Args args,
      boolean ruleBound) {
    super(lexicalEvalPath, lexicalContext, source, rule.getId(), args);
    this.rule = rule;
    this.ruleBound = ruleBound;
  }

  private FreeformRule(FreeformRule copy, Type castType) {
    super(copy, castType);
    this.rule = copy.rule;
    this.ruleBound = copy.ruleBound;
  }

  private FreeformRule(FreeformRule copy, Tree[] body) {
    super(copy, body);
    this.rule = copy.rule;
    this.ruleBound = copy.ruleBound;
  }

  @Override
  public FreeformRule withCastType(Type castType) {
    if (sameCastType(castType)) {
      return this;
    }
    return new FreeformRule(this, castType);
  }

  @Override
  public FreeformRule withChildren(Tree[] body) {
    return new FreeformRule(this, body);
  }

  @Override
  protected FreeformRule defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new FreeformRule(lexicalEvalPath, lexicalContext, source, rule, args, ruleBound);
  }

  /**
   * The same call, bound to the given rule.
   */
  public FreeformRule withBoundRule(Rule boundRule) {
    return new FreeformRule(getLexicalEvalPath(), getLexicalContext(), source, boundRule, args, true);
  }

  /**
   * The rule found when the call was parsed.
   */
  public Rule getInitialRule() {
    return rule;
  }

  /**
   * The rule this call evaluates in the given context.
   */
  public Rule getRule(EvalPath evalPath, AppianScriptContext context) {
    if (ruleBound) {
      return rule;
    }
    Rule current = context.getExpressionEnvironment().getRuleRepository().getRuleById(id);
    return current != null ? current : rule;
  }

  /**
   * The ids of the rule parameters the arguments of this call are passed to, in the order of the
   * arguments: by keyword when the call has keywords, otherwise by position.
   */
  public Id[] getParameterIds(Function<Id, Rule> ruleResolver) {
    Rule resolved = ruleResolver.apply(id);
    Id[] ruleParameterIds = (resolved != null ? resolved : rule).getParameterIds();
    if (keywords == null) {
      return ruleParameterIds;
    }
    Id[] parameterIds = new Id[keywords.length];
    for (int i = 0; i < keywords.length; i++) {
      String keyword = keywords[i];
      if (keyword == null) {
        parameterIds[i] = i < ruleParameterIds.length ? ruleParameterIds[i] : null;
        continue;
      }
      Id parameterId = new Id(Domain.RI, keyword);
      for (Id ruleParameterId : ruleParameterIds) {
        if (ruleParameterId != null && keyword.equalsIgnoreCase(ruleParameterId.getKey())) {
          parameterId = ruleParameterId;
          break;
        }
      }
      parameterIds[i] = parameterId;
    }
    return parameterIds;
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
      return getRule(evalPath, context).eval(evalPath, this, keywords, body, context);
    } catch (DefaultEvaluable.SwitchToProjection e) {
      return evalImmediate(evalPath, context, body);
    }
  }

  private Value evalImmediate(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
    // A non-null projected id replaces the rule call entirely.
    Value projectedId = Projection.supplementProjectedId(evalPath, context, id, body, keywords);
    if (projectedId != null) {
      return projectedId;
    }
    return getRule(evalPath, context).eval(evalPath, this, keywords, body, context);
  }

  private Value evalImmediate(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException {
    // A non-null projected id replaces the rule call entirely.
    Value projectedId = Projection.supplementProjectedId(evalPath, context, id, body, keywords);
    if (projectedId != null) {
      return projectedId;
    }
    return getRule(evalPath, context).eval(evalPath, this, keywords, body, context);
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
      //with the default domain fv
      DiscoveryBindings localBindings = Discovery.createChildBindings(bindings, Domain.FV);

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
  protected <T> void visitSelf(TreeVisitor<T> treeVisitor) {
    treeVisitor.visit(this);
  }

  @Override
  protected <T> void performPostVisitActions(TreeVisitor<T> treeVisitor) {
    treeVisitor.postVisitActions(this);
  }
}
