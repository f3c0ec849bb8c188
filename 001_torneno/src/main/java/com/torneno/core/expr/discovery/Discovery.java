/*
 * Static entry points walk script expression strings, parsed Expressions or Trees with a
 * DiscoveryBindings object and return what the walk recorded, such as variables, free id chains
 * and designer-rule usage counts. Most paths build a TopLevelDiscoveryBindings through
 * createTopLevelBindings and prepare it. Preparation loads defaults, binds caller-defined ids to
 * an unknown value and clears definitions. The prepared bindings then go to the shared script
 * engine or to Tree.discover. Child scopes come from createChildBindings or
 * createBindingsForWithinRule, which choose between delegating and non-delegating bindings from
 * the parent's flags. Exceptions that are not AppianRuntimeException are wrapped with
 * EXPRESSION_INVALID, and the string, Expression and Tree walks report their elapsed time to a
 * discovery metrics observer.
 */
package com.torneno.core.expr.discovery;

import com.torneno.common.monitoring.Stopwatch;
import com.torneno.core.Structure;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.expr.AppianScriptEngine;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Expression;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.IdChain;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.monitoring.DiscoveryHistogramMetric;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.tree.FreeformRule;
import com.torneno.core.expr.tree.Literal;
import com.torneno.core.expr.tree.visitor.TreeContext;
import com.torneno.core.expr.tree.visitor.TreeVisitor;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Perform query operations on a parse tree.
 */
public final class Discovery {
  
  public static final String QUERY_INFO_KEY = "queryInfo";
  public static final String TARGET_RECORD_TYPE_UUID_KEY= "targetRecordTypeUuid";
  public static final String BASE_RECORD_TYPE_UUID_KEY = "baseRecordTypeUuid";
  public static final String IS_VALID_KEY = "isValid";

  /**
   * Each constant overrides only the include methods it turns on, and the base methods return
   * false. For example, VARIABLE_AND_EVALUABLE answers true to includeVariable and
   * includeEvaluable and false to includeType, while ALL answers true to all three.
   */
  public static enum Limit {
    VARIABLE          { public boolean includeVariable() { return true; } },
    EVALUABLE         { public boolean includeEvaluable() { return true; } },
    TYPE              { public boolean includeType() { return true; } },
    VARIABLE_AND_EVALUABLE   { public boolean includeVariable() { return true; }
                        public boolean includeEvaluable() { return true; } },
    ALL               { public boolean includeVariable() { return true; }
                        public boolean includeEvaluable() { return true; }
                        public boolean includeType() { return true; } };

    public boolean includeVariable() { return false; }
    public boolean includeEvaluable() { return false; }
    public boolean includeType() { return false; }
  }

  /**
   * Static-only holder; the private constructor blocks instances.
   */
  private Discovery() {}

  /**
   * One engine, obtained when the class loads, serves the string and Expression discovery paths
   * for all callers.
   */
  private static final AppianScriptEngine appianScriptEngine = AppianScriptEngine.get();


  @Deprecated
  public static Set<Id> getAllVariables(Domain defaultDomain, Set<String> expressions) {

    // A null ignore set means the variables are returned unfiltered.
    return getAllVariables(defaultDomain, expressions, null);
  }

  @Deprecated
  public static Set<Id> getAllVariables(Domain defaultDomain, Set<String> expressions, Set<Domain> ignoreDomain) {

    try {
      // Runs with the default session, no default domain and no predefined ids. Through the
      // discover overload chain, withinRules is true and deferred collection is off.
      DiscoveryBindings bindings = discover(DefaultSession.getDefaultSession(), defaultDomain, null, expressions);
      Set<Id> variables = bindings.getAllVariables();

      if (ignoreDomain == null || ignoreDomain.size() == 0) {
        return variables;
      }

      // Keeps an id only if its domain is not in ignoreDomain. For example, with variables in
      // domains A and B and ignoreDomain {B}, only the ids in A remain.
      Set<Id> variablesNotIgnored = new HashSet<Id>();

      for(Id id: variables) {
        if (!ignoreDomain.contains(id.getDomain())) {
          variablesNotIgnored.add(id);
        }
      }

      return variablesNotIgnored;

    } catch (ExpressionRuntimeException e) {
      // Only ExpressionRuntimeException is turned into an empty set; exceptions of other types are
      // not caught here.
      return new HashSet<Id>();
    }
  }

  /**
   * Creates a top level bindings. Not for general use; use other methods in this class unless
   * you know what you're doing.
   */
  @Deprecated
  public static TopLevelDiscoveryBindings createTopLevelBindings(
      Session session,
      boolean informParent,
      boolean withinRules,
      Limit limit) {
    // The second constructor argument is null in each factory here, and informParent is chosen by
    // the caller. This overload turns off deferred collection and the seventh flag, which only
    // createDesignerRuleDiscoveryBindings sets to true.
    return new TopLevelDiscoveryBindings(
        session, null, null, informParent, withinRules, false, false, limit);
  }

  @Deprecated
  public static TopLevelDiscoveryBindings createTopLevelBindings(
      Session session,
      boolean informParent,
      boolean withinRules,
      boolean collectDeferredTreeEvaluableFlag,
      Limit limit) {
    return new TopLevelDiscoveryBindings(
        session, null, null, informParent, withinRules, collectDeferredTreeEvaluableFlag, false, limit);
  }

  /**
   * Creates a top level bindings. Not for general use; use other methods in this class unless
   * you know what you're doing.
   */
  @Deprecated
  public static TopLevelDiscoveryBindings createTopLevelBindings(
      Session session,
      Domain defaultDomain,
      boolean informParent,
      boolean withinRules,
      boolean collectDeferredTreeEvaluableFlag,
      Limit limit) {
    return new TopLevelDiscoveryBindings(
        session, null, defaultDomain, informParent, withinRules, collectDeferredTreeEvaluableFlag, false, limit);
  }


  /**
   * Creates a top level bindings. Not for general use; use other methods in this class unless
   * you know what you're doing.
   */
  @Deprecated
  public static TopLevelDiscoveryBindings createTopLevelBindings(
      Session session,
      boolean informParent,
      Limit limit) {
    // withinRules is fixed to true for this overload and the one below, with no deferred
    // collection.
    return new TopLevelDiscoveryBindings(
        session, null, null, informParent, true, false, false, limit);
  }

  /**
   * Creates a top level bindings. Not for general use; use other methods in this class unless
   * you know what you're doing.
   */
  @Deprecated
  public static TopLevelDiscoveryBindings createTopLevelBindings(
      Session session,
      Domain defaultDomain,
      boolean informParent,
      Limit limit) {
    return new TopLevelDiscoveryBindings(
        session, null, defaultDomain, informParent, true, false, false, limit);
  }

  /**
   * Creates a child bindings for discovery within a rule, if the parent informs its parent and
   * discovers within rules. Not for general use; use other methods in this class unless you know
   * what you're doing.
   */
  @Deprecated
  public static Optional<DiscoveryBindings> createBindingsForWithinRule(DiscoveryBindings parent) {
    // A within-rule child exists only when the parent both reports upward and works within rules;
    // otherwise the empty Optional tells the caller none was made.
    if(parent.informParent() && parent.withinRules()){
      // The child shares the parent's root and session and has no default domain of its own.
      return Optional.of(new DelegatingDiscoveryBindings(parent.getRootDiscoveryBindings(), parent.getSession(), parent, null));
    }

    return Optional.empty();
  }

  /**
   * Creates a child discovery bindings. Not for general use; use other methods in this
   * class unless you know what you're doing.
   */
  @Deprecated
  public static DiscoveryBindings createChildBindings(DiscoveryBindings parent, Domain defaultDomain) {
    // A parent that reports upward gets a delegating child that forwards callbacks to the shared
    // root. Otherwise the child is a NonDelegatingDiscoveryBindings with the same root, session
    // and parent.
    return parent.informParent() ?
        new DelegatingDiscoveryBindings(parent.getRootDiscoveryBindings(), parent.getSession(), parent, defaultDomain) :
        new NonDelegatingDiscoveryBindings(parent.getRootDiscoveryBindings(), parent.getSession(), parent, defaultDomain);
  }

  /**
   * Creates a top level discovery bindings for designer rules.
   *
   * Not for general use; use other methods in this class unless
   * you know what you're doing.
   */
  @Deprecated
  public static TopLevelDiscoveryBindings createDesignerRuleDiscoveryBindings(
      Session session, Domain defaultDomain, Limit limit) {
    // informParent and withinRules are both true and deferred collection is off; the seventh flag
    // is true only here.
    return new TopLevelDiscoveryBindings(
        session, null, defaultDomain, true, true, false, true, limit);
  }

  /**
   * Expose all of the defined variables of an Appian Script expression
   * @param parse A parsed expression
   * @return the defined variables in an Appian Script expression
   */
  @Deprecated
  public static TopLevelDiscoveryBindings discover(Parse parse) {
    Tree parseTree = parse.getParseTree();
    try {
      // Uses a null session and domain, no predefined ids and withinRules true; the tree's own
      // discover method does the walk.
      TopLevelDiscoveryBindings bindings = prepareDefaultBindings(true, null, null, new Id[0]);
      discoverWithTree(parseTree, bindings);
      return bindings;
    } catch (AppianRuntimeException e) {
      // AppianRuntimeException passes through unchanged; any other exception is wrapped with
      // EXPRESSION_INVALID and the tree's text.
      throw e;
    } catch (Exception e) {
      throw new AppianRuntimeException(ErrorCode.EXPRESSION_INVALID, parseTree.toString(), e.getMessage());
    }
  }

  @Deprecated
  public static TopLevelDiscoveryBindings discover(
      Session session, Domain defaultDomain, Id[] definedIds, Collection<String> expressions) {

    // A null collection stays null, so the string overload skips discovery and returns bindings
    // with only preparation applied.
    return discover(session, defaultDomain, definedIds,
        (expressions != null) ? expressions.toArray(new String[0]) : null);
  }

  @Deprecated
  public static TopLevelDiscoveryBindings discover(Session session, Domain defaultDomain, Id[] definedIds, String... expressions) {
    return discover(true, session, defaultDomain, definedIds, expressions);
  }

  @Deprecated
  public static TopLevelDiscoveryBindings discover(boolean withinRules, Session session, Domain defaultDomain, Id[] definedIds, String... expressions) {
    return discover(withinRules, false, session, defaultDomain, definedIds, expressions);
  }

  @Deprecated
  public static TopLevelDiscoveryBindings discover(boolean withinRules,boolean collectTypeConstructors, Session session, Domain defaultDomain, Id[] definedIds, String... expressions) {
    // Each overload in this chain fills one default: withinRules true, collectTypeConstructors
    // false, then compile mode TRANSFORM_TO_STORED.
    return discover(withinRules, collectTypeConstructors, session, defaultDomain, definedIds, AppianScriptEngine.CompileMode.TRANSFORM_TO_STORED, expressions);
  }

  @Deprecated
  public static TopLevelDiscoveryBindings discover(boolean withinRules,boolean collectTypeConstructors, Session session, Domain defaultDomain, Id[] definedIds, AppianScriptEngine.CompileMode compileMode, String... expressions) {
    // collectTypeConstructors is passed as the collectDeferredTreeEvaluable flag of the top-level
    // bindings.
    TopLevelDiscoveryBindings bindings = prepareDefaultBindings(withinRules,collectTypeConstructors, session, defaultDomain, definedIds);

    if (expressions != null) {
      Set<Id> definedIdsSet = toIdSet(definedIds);
      // One stopwatch times the whole batch, and a single STRING observation is recorded after the
      // loop. If any expression throws, no observation is made and the partly filled bindings are
      // not returned.
      Stopwatch stopwatch = new Stopwatch();
      for (String expression : expressions) {
        try {
          appianScriptEngine.discover(expression, bindings, definedIdsSet, compileMode);
        } catch (AppianRuntimeException e) {
          throw e;
        } catch (Exception e) {
          throw new AppianRuntimeException(ErrorCode.EXPRESSION_INVALID, expression, e.getMessage());
        }
      }
      // This path reads the monitor from the global EvaluationEnvironment, while the Expression
      // and Tree paths read it from the bindings' script context.
      EvaluationEnvironment.getExpressionsMonitor().getDiscoveryMetricsObserver()
          .observeDiscover(DiscoveryHistogramMetric.DiscoveryTarget.STRING, stopwatch.measureMillis());
    }

    return bindings;
  }

  @Deprecated
  public static TopLevelDiscoveryBindings discover(boolean withinRules, boolean collectTypeConstructors, Session session, Domain defaultDomain, Id[] definedIds, Expression... expressions) {
    TopLevelDiscoveryBindings bindings = prepareDefaultBindings(withinRules, collectTypeConstructors, session, defaultDomain, definedIds);
    addBindingsFromExpressions(bindings, definedIds, expressions);
    return bindings;
  }

  @Deprecated
  public static TopLevelDiscoveryBindings discoverInDesignerRules(
      Session session, Domain defaultDomain, Expression... expressions) {

    TopLevelDiscoveryBindings bindings =
        createDesignerRuleDiscoveryBindings(session, defaultDomain, Limit.ALL);

    // With no defined ids, preparation only loads defaults and clears definitions before the
    // expressions are walked.
    prepareBindings(bindings, null);
    addBindingsFromExpressions(bindings, null, expressions);
    return bindings;
  }

  /**
   * Works like the string loop but without a compile mode, records an EXPRESSION observation and
   * takes the monitor from the bindings' context; a null array records nothing.
   */
  private static void addBindingsFromExpressions(
      DiscoveryBindings bindings,
      Id[] definedIds,
      Expression ... expressions) {
    if (expressions != null) {
      Set<Id> definedIdsSet = toIdSet(definedIds);
      Stopwatch stopwatch = new Stopwatch();
      for (Expression expression : expressions) {
        try {
          appianScriptEngine.discover(expression, bindings, definedIdsSet);
        } catch (AppianRuntimeException e) {
          throw e;
        } catch (Exception e) {
          throw new AppianRuntimeException(ErrorCode.EXPRESSION_INVALID, expression.toString(), e.getMessage());
        }
      }
      bindings.getAppianScriptContext().getExpressionEnvironment().getExpressionsMonitor().getDiscoveryMetricsObserver()
          .observeDiscover(DiscoveryHistogramMetric.DiscoveryTarget.EXPRESSION, stopwatch.measureMillis());
    }
  }

  private static Set<Id> toIdSet(Id[] definedIds) {
    // Null or empty input gives an empty immutable set; otherwise duplicates collapse, so [a, a,
    // b] becomes an unmodifiable {a, b}.
    if (definedIds == null || definedIds.length == 0) {
      return Collections.emptySet();
    } else {
      Set<Id> definedIdsSet = new HashSet<>(definedIds.length);
      Collections.addAll(definedIdsSet, definedIds);
      return Collections.unmodifiableSet(definedIdsSet);
    }
  }

  @Deprecated
  public static TopLevelDiscoveryBindings discover(boolean withinRules, Session session, Domain defaultDomain, Id[] definedIds, Tree tree) {
    // This overload always leaves deferred collection off.
    TopLevelDiscoveryBindings bindings = prepareDefaultBindings(withinRules, session, defaultDomain, definedIds);
    discoverWithTree(tree, bindings);
    return bindings;
  }

  /**
   * Describes one free id chain by its base id, the values of its literal indices and its variable
   * name. equals and hashCode are not overridden, so infos built from different chains are
   * distinct set members even when their fields match.
   */
  public static class VariableInfo {
    final Id base;
    final Value[] indices;
    final String name;

    VariableInfo(Id base, List<Literal> indices, String name) {
      this.base = base;
      // Index values keep the chain's order; a null list gives null indices rather than an empty
      // array.
      this.indices = indices == null ? null : indices.stream().map(Literal::getValue).toArray(Value[]::new);
      this.name = name;
    }

    public Id getBase() {
      return base;
    }

    public Value[] getIndices() {
      return indices;
    }

    public String getVariableName() {
      return name;
    }

  }

  /**
   * Collects our free variables: the id chains whose base is a variable not defined in the
   * scope of {@code tree}.
   *
   * @param withinRules Whether we should analyze our rules variable for other rules.
   * @param session The session to bind with
   * @param defaultDomain The domain to default to
   * @param tree Tree of nodes that the Discovery traverse through to identify variables.
   * @return A set of VariableInfos.
   */
  @Deprecated
  public static Set<VariableInfo> discoverFreeVariables(
      boolean withinRules,
      Session session,
      Domain defaultDomain,
      Tree tree) {
    // Uses Limit.VARIABLE and skips loadDefaults, so only definitions are cleared before the walk.
    TopLevelDiscoveryBindings bindings =
            prepareDefaultBindingsForVariables(withinRules, false, session, defaultDomain);
    discoverWithTree(tree, bindings);
    Set<IdChain> idChains = bindings.getIdChains();
    Set<Id> allVariables = bindings.getAllVariables();

    Set<VariableInfo> variables = new HashSet<>();
    for (IdChain idChain : idChains) {
      Id base = idChain.getBase();
      // Chains whose base the bindings did not record as a variable are skipped; each remaining
      // chain yields its own VariableInfo.
      if (!allVariables.contains(base)) {
        continue;
      }
      variables.add(new VariableInfo(base, idChain.getLiteralIndices(), idChain.getVariableName()));
    }

    return variables;
  }

  @Deprecated
  public static void discoverWithTree(Tree tree, DiscoveryBindings bindings) {
    // A null tree is a no-op: nothing is discovered and no metric is recorded.
    if (tree == null) {
      return;
    }

    try {
      Stopwatch stopwatch = new Stopwatch();
      tree.discover(bindings);

      bindings.getAppianScriptContext().getExpressionEnvironment().getExpressionsMonitor().getDiscoveryMetricsObserver()
          .observeDiscover(DiscoveryHistogramMetric.DiscoveryTarget.TREE, stopwatch.measureMillis());
    } catch (AppianRuntimeException e) {
      throw e;
    } catch (Exception e) {
      // Unlike the other wrappers, this one keeps the original exception as the cause and reports
      // the tree's source text.
      throw new AppianRuntimeException(e, ErrorCode.EXPRESSION_INVALID, tree.getSource().toString());
    }
  }

  private static TopLevelDiscoveryBindings prepareDefaultBindings(
      boolean withinRules,
      Session session,
      Domain defaultDomain,
      Id[] definedIds) {

    return prepareDefaultBindings(withinRules, false, session, defaultDomain, definedIds);
  }

  private static TopLevelDiscoveryBindings prepareDefaultBindings(
          boolean withinRules,
          boolean collectDeferredTreeEvaluable,
          Session session,
          Domain defaultDomain,
          Id[] definedIds) {

    // Informs parent and collects everything with Limit.ALL; only withinRules and deferred
    // collection vary by caller.
    TopLevelDiscoveryBindings bindings =
            createTopLevelBindings(session, defaultDomain,
                    true, withinRules,  collectDeferredTreeEvaluable, Limit.ALL);

    prepareBindings(bindings, definedIds);

    return bindings;
  }

  private static void prepareBindings(DiscoveryBindings bindings,
                                      Id[] definedIds) {

    // Defaults load first, then each caller-defined id is bound to Structure.unknown() so it has a
    // binding without a concrete value, and clearDefinitions runs last.
    bindings.loadDefaults();
    if (definedIds != null) {
      for (int i=0; i<definedIds.length; i++) {
        bindings.set(definedIds[i], Structure.unknown());
      }
    }
    bindings.clearDefinitions();
  }

  private static TopLevelDiscoveryBindings prepareDefaultBindingsForVariables(
          boolean withinRules,
          boolean collectDeferredTreeEvaluable,
          Session session,
          Domain defaultDomain) {

    TopLevelDiscoveryBindings bindings =
            createTopLevelBindings(session, defaultDomain,
                    true, withinRules,  collectDeferredTreeEvaluable, Limit.VARIABLE);

    // Unlike prepareBindings, no defaults are loaded and no ids are predefined.
    bindings.clearDefinitions();

    return bindings;
  }

  /**
   * Counts the calls of designer rules in an expression, keyed by the lower-cased rule name.
   * System rules are not counted.
   */
  public static Map<String, Long> getUserDefinedFunctionUsages(String expression) throws ScriptException {
    final Map<String, Long> usages = new HashMap<>();
    // A parse failure surfaces as the declared ScriptException. For example, an expression calling
    // the designer rules myRule and MyRule once each yields {myrule=2}, because names are
    // lower-cased before counting.
    ParseFactory.create(expression).getParseTree().accept(new UserDefinedFunctionUsageVisitor(usages));
    return usages;
  }

  /**
   * Adds one usage for each call of a designer rule it visits; the same visitor visits the whole
   * tree.
   */
  private static final class UserDefinedFunctionUsageVisitor implements TreeVisitor<Void> {
    private final Map<String, Long> usages;

    private UserDefinedFunctionUsageVisitor(Map<String, Long> usages) {
      this.usages = usages;
    }

    @Override
    public void visit(FreeformRule freeformRule) {
      final Rule rule = freeformRule.getInitialRule();
      // A call with no initial rule, or whose rule is a system rule, adds nothing; merge starts a
      // new key at 1 and adds 1 to an existing one.
      if (rule != null && !rule.isSystem()) {
        usages.merge(rule.getName().toLowerCase(), 1L, Long::sum);
      }
    }

    /**
     * Counts go straight into the shared map, so child results carry nothing to combine.
     */
    @Override
    public void visitChildResult(Void childResult) {
    }

    @Override
    public Void getResult() {
      return null;
    }

    @Override
    public TreeVisitor<Void> createChildVisitor(TreeContext childTreeContext) {
      // Returning this visitor for every child means one map collects counts from the whole tree.
      return this;
    }
  }
}
