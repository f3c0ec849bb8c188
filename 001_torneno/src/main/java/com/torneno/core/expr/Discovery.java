package com.torneno.core.expr;

import com.torneno.common.monitoring.Stopwatch;
import com.torneno.core.Structure;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.RecordFieldData;
import com.torneno.core.data.RecordRelationshipData;
import com.torneno.core.data.SupportsQueryInfo;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.discovery.DiscoveryBindings;
import com.torneno.core.expr.discovery.TopLevelDiscoveryBindings;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.monitoring.DiscoveryHistogramMetric;
import com.torneno.core.expr.monitoring.DiscoveryMetricsObserver;
import com.torneno.core.expr.monitoring.ExpressionsMonitor;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.tree.Literal;
import com.torneno.core.sail.UiSourceBindings;
import com.torneno.core.util.FluentImmutableDictionary;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Discovers what expressions reference.
 * <p>
 * There are convenience methods for discovering from several different inputs.
 * They return the resulting {@link DiscoveryBindings}.
 */
public final class Discovery {

  /**
   * Chooses which kinds of references the bindings record. Each constant overrides only the flags
   * it includes, and every other flag falls back to false.
   */
  public static enum Limit {
    /**
     * Includes variables
     */
    VARIABLE {
      @Override
      public boolean includeVariable() {
        return true;
      }
    },
    /**
     * Includes evaluables
     */
    EVALUABLE {
      @Override
      public boolean includeEvaluable() {
        return true;
      }
    },
    /**
     * Includes types
     */
    TYPE {
      @Override
      public boolean includeType() {
        return true;
      }
    },
    /**
     * Includes variable and evaluable
     */
    VARIABLE_AND_EVALUABLE {
      @Override
      public boolean includeVariable() {
        return true;
      }

      @Override
      public boolean includeEvaluable() {
        return true;
      }
    },
    /**
     * Includes variable, evaluable and type
     */
    ALL {
      @Override
      public boolean includeVariable() {
        return true;
      }

      @Override
      public boolean includeEvaluable() {
        return true;
      }

      @Override
      public boolean includeType() {
        return true;
      }
    };

    public boolean includeVariable() {
      return false;
    }

    public boolean includeEvaluable() {
      return false;
    }

    public boolean includeType() {
      return false;
    }
  }

  /**
   * One free variable found by discoverFreeVariables, with the literal index values used on it.
   */
  public static class VariableInfo {
    final Id base;
    final Value[] indices;
    final String name;

    VariableInfo(final Id base, final List<Literal> indices, final String name) {
      this.base = base;
      // Null stays null, so "no indices" is kept distinct from an empty array.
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
   * Keys of each per-relationship dictionary built in getRecordRelationshipsDictionary.
   */
  public static final String QUERY_INFO_KEY = "queryInfo";
  public static final String TARGET_RECORD_TYPE_UUID_KEY = "targetRecordTypeUuid";
  public static final String IS_VALID_KEY = "isValid";

  private Discovery() {
  }

  private static final AppianScriptEngine appianScriptEngine = AppianScriptEngine.get();
  /**
   * Set from the first monitor passed to getMetricsObserver and reused for every later call.
   */
  private static DiscoveryMetricsObserver metricsObserver;

  public static Set<Id> getAllVariables(Domain defaultDomain, Set<String> expressions) {
    return getAllVariables(defaultDomain, expressions, null);
  }

  /**
   * Runs with the default session, no domain and no defined ids. Ids whose domain is in
   * ignoreDomain are dropped.
   */
  public static Set<Id> getAllVariables(Domain defaultDomain, Set<String> expressions, Set<Domain> ignoreDomain) {
    // An ExpressionRuntimeException during discovery yields an empty set instead of being thrown.
    try {
      DiscoveryBindings bindings = Discovery.discover(DefaultSession.getDefaultSession(), defaultDomain, null,
          expressions);
      final Set<Id> variables = bindings.getAllVariables();
      // Nothing to filter, so the bindings' own set is returned without copying.
      if (ignoreDomain == null || ignoreDomain.size() == 0) {
        return variables;
      }

      Set<Id> variablesNotIgnored = new HashSet<Id>();
      for (Id id : variables) {
        if (!ignoreDomain.contains(id.getDomain())) {
          variablesNotIgnored.add(id);
        }
      }
      return variablesNotIgnored;
    } catch (ExpressionRuntimeException ere) {
      return new HashSet<Id>();
    }

  }

  /**
   * Uses rule bindings with no session, domain or defined ids. An AppianRuntimeException passes
   * through unchanged. Any other exception becomes EXPRESSION_INVALID carrying the tree text.
   */
  public static DiscoveryBindings discover(Parse parse) {
    Tree parseTree = parse.getParseTree();
    try {
      final DiscoveryBindings bindings = prepareDefaultBindings(true, null, null, new Id[0]);
      parseTree.discover(bindings);
      return bindings;
    } catch (AppianRuntimeException ere) {
      // Do not wrap AppianRuntimeException
      throw ere;
    } catch (Exception e) {
      throw new AppianRuntimeException(ErrorCode.EXPRESSION_INVALID, parseTree.toString(), e.getMessage());
    }
  }

  /**
   * A null collection becomes a null array, which the target skips, so only the default bindings
   * come back.
   */
  public static DiscoveryBindings discover(Session session, Domain defaultDomain, Id[] definedIds,
      Collection<String> expressions) {
    return discover(session, defaultDomain, definedIds,
        expressions == null ? null : expressions.toArray(new String[0]));
  }

  /**
   * Discovers bindings from the given expressions within rules. Other parameters match the parameters of
   * {@link #prepareDefaultBindings(boolean, boolean, Session, Domain, Id[])}
   *
   * @param session       Optional session
   * @param defaultDomain Optional domain name
   * @param definedIds    Fully-qualified name of variables to set to unknown
   * @param expressions   Appian scripts which will be discovered
   * @throws AppianRuntimeException
   */
  public static DiscoveryBindings discover(Session session, Domain defaultDomain, Id[] definedIds,
      String... expressions) {
    return discover(true, session, defaultDomain, definedIds, expressions);
  }

  /**
   * Discovers bindings from the given expressions. Other parameters match the parameters of
   * {@link #prepareDefaultBindings(boolean, boolean, Session, Domain, Id[])}
   *
   * @param inRules       indicates that bindings should be for expressions in rules
   * @param session       Optional session
   * @param defaultDomain Optional domain name
   * @param definedIds    Fully-qualified name of variables to set to unknown
   * @param expressions   Appian scripts which will be discovered
   * @throws AppianRuntimeException
   */
  public static DiscoveryBindings discover(boolean inRules, Session session, Domain defaultDomain, Id[] definedIds,
      String... expressions) {
    return discover(inRules, false, session, defaultDomain, definedIds, expressions);
  }

  /**
   * Discovers bindings from the given expressions. Other parameters match the parameters of
   * {@link #prepareDefaultBindings(boolean, boolean, Session, Domain, Id[])}
   *
   * @param inRules                 indicates that bindings should be for expressions in rules
   * @param collectTypeConstructors passed to the bindings as collectDeferredTreeEvaluable
   * @param session                 Optional session
   * @param defaultDomain           Optional domain name
   * @param definedIds              Fully-qualified name of variables to set to unknown
   * @param expressions             Appian scripts which will be discovered
   * @throws AppianRuntimeException
   */
  public static DiscoveryBindings discover(boolean inRules, boolean collectTypeConstructors, Session session,
                                           Domain defaultDomain, Id[] definedIds, String... expressions) {
    // Defaults the compile mode to TRANSFORM_TO_STORED.
    return discover(inRules, collectTypeConstructors, session, defaultDomain, definedIds,
        AppianScriptEngine.CompileMode.TRANSFORM_TO_STORED, expressions);
  }

  /**
   * Discovers bindings from the given expressions.
   * @param inRules indicates that bindings should be for expressions in rules
   * @param collectTypeConstructors passed to the bindings as collectDeferredTreeEvaluable
   * @param session Optional session
   * @param defaultDomain Optional domain name
   * @param definedIds Fully-qualified name of variables to set to unknown
   * @param compileMode {@link AppianScriptEngine.CompileMode}
   * @param expressions Appian scripts which will be discovered
   * @throws AppianRuntimeException
   */
  public static DiscoveryBindings discover(boolean inRules, boolean collectTypeConstructors, Session session,
                                           Domain defaultDomain, Id[] definedIds,
                                           AppianScriptEngine.CompileMode compileMode, String... expressions) {
    // All expressions share one bindings object, so their results accumulate. The first failing
    // expression stops the rest from being discovered.
    DiscoveryBindings bindings = prepareDefaultBindings(inRules, collectTypeConstructors, session, defaultDomain,
        definedIds);
    if (expressions != null) {
      // Built once and reused for every expression.
      Set<Id> definedIdsSet = toIdSet(definedIds);
      for (String expression : expressions) {
        try {
          appianScriptEngine.discover(expression, bindings, definedIdsSet, compileMode);
        } catch (AppianRuntimeException ere) {
          // Do not wrap AppianRuntimeException
          throw ere;
        } catch (Exception e) {
          throw new AppianRuntimeException(ErrorCode.EXPRESSION_INVALID, expression, e.getMessage());
        }
      }
    }
    return bindings;
  }

  /**
   * Discovers bindings from the given expressions. Other parameters match the parameters of
   * {@link #prepareDefaultBindings(boolean, boolean, Session, Domain, Id[])}
   *
   * @param inRules                     indicates that bindings should be for
   *                                    expressions in rules
   * @param collectDeferredTreeEvaluable passed to the bindings as collectDeferredTreeEvaluable
   * @param session                     Optional session
   * @param defaultDomain               Optional domain name
   * @param definedIds                  fully-qualified name of variables to be
   *                                    set to unknown
   * @param expressions                 Appian scripts which will be discovered
   * @throws AppianRuntimeException
   */
  public static DiscoveryBindings discover(boolean inRules, boolean collectDeferredTreeEvaluable, Session session,
      Domain defaultDomain, Id[] definedIds, Expression... expressions) {
    final DiscoveryBindings bindings = prepareDefaultBindings(inRules, collectDeferredTreeEvaluable, session,
        defaultDomain, definedIds);
    addBindingsFromExpressions(bindings, definedIds, expressions);
    return bindings;
  }

  /**
   * Discovers bindings from the given expressions for Designer rule
   * discovery.
   *
   * @param session       A session
   * @param defaultDomain Optional default domain
   * @param expressions   Appian scripts which will be discovered
   * @throws AppianRuntimeException
   */
  public static DiscoveryBindings discoverInDesignerRules(Session session, Domain defaultDomain,
      Expression... expressions) {
    // Unlike prepareDefaultBindings, this takes no defined ids, so none are set to unknown.
    final DiscoveryBindings bindings = com.torneno.core.expr.discovery.Discovery.createDesignerRuleDiscoveryBindings(
        session, defaultDomain, com.torneno.core.expr.discovery.Discovery.Limit.ALL);
    prepareBindings(bindings, null);
    addBindingsFromExpressions(bindings, null, expressions);
    return bindings;
  }

  /**
   * An AppianRuntimeException passes through unchanged. Any other exception is wrapped as
   * EXPRESSION_INVALID with the expression text, and the remaining expressions are not discovered.
   */
  private static void addBindingsFromExpressions(DiscoveryBindings bindings, Id[] definedIds, Expression... expressions) {
    if (expressions != null) {
      Set<Id> definedIdsSet = toIdSet(definedIds);
      for (Expression expression : expressions) {
        try {
          appianScriptEngine.discover(expression, bindings, definedIdsSet);
        } catch (AppianRuntimeException ere) {
          // Do not wrap AppianRuntimeException
          throw ere;
        } catch (Exception e) {
          throw new AppianRuntimeException(ErrorCode.EXPRESSION_INVALID, expression.toString(), e.getMessage());
        }
      }
    }
  }

  /**
   * Null or empty input returns the shared empty set. Otherwise the result is unmodifiable.
   */
  private static Set<Id> toIdSet(Id[] definedIds) {
    if (definedIds == null || definedIds.length == 0) {
      return Collections.emptySet();
    }

    Set<Id> definedIdsSet = new HashSet<>(definedIds.length);
    Collections.addAll(definedIdsSet, definedIds);
    definedIdsSet = Collections.unmodifiableSet(definedIdsSet);

    return definedIdsSet;
  }

  /**
   * Discovers bindings from the given subtree.
   *
   * @param inRules       indicates that bindings should be for expressions in rules
   * @param session       Optional session
   * @param defaultDomain Optional domain name
   * @param definedIds    Fully-qualified name of variables to set to unknown
   * @param tree          Subtree which will be discovered
   * @throws AppianRuntimeException if the subtree cannot be discovered
   */
  public static DiscoveryBindings discover(boolean inRules, Session session, Domain defaultDomain, Id[] definedIds,
      Tree tree) {
    // collectDeferredTreeEvaluable is false here.
    final DiscoveryBindings bindings = prepareDefaultBindings(inRules, session, defaultDomain, definedIds);
    discoverWithTree(tree, bindings);
    return bindings;
  }

  /**
   * Discovers free variables for a given domain.
   *
   * @param inRules       indicates that bindings should be for expressions in rules
   * @param session       Optional session
   * @param defaultDomain Optional domain name
   * @param tree          Subtree which will be discovered
   * @return a set of all the free variables and their indices
   */
  public static Set<VariableInfo> discoverFreeVariables(boolean inRules, Session session, Domain defaultDomain,
      Tree tree) {
    // Limit.VARIABLE with no loadDefaults, so only variables are tracked.
    final TopLevelDiscoveryBindings bindings = prepareDefaultBindingsForVariables(inRules, false, session, defaultDomain);
    discoverWithTree(tree, bindings);

    final Set<IdChain> idChains = bindings.getIdChains();
    final Set<Id> allVariables = bindings.getAllVariables();

    final Set<VariableInfo> variables = new HashSet<>();
    for (IdChain idChain : idChains) {
      Id base = idChain.getBase();
      // Keeps only chains whose base was recorded as a variable.
      if (!allVariables.contains(base)) {
        continue;
      }

      variables.add(new VariableInfo(base, idChain.getLiteralIndices(), idChain.getVariableName()));
    }

    return variables;
  }

  /**
   * A null tree leaves the bindings untouched. Unlike the other wrappers, this keeps the original
   * exception as the cause and uses the tree's source text.
   */
  public static void discoverWithTree(Tree tree, DiscoveryBindings bindings) {
    if (tree != null) {
      try {
        tree.discover(bindings);
      } catch (AppianRuntimeException ere) {
        // Do not wrap AppianRuntimeException
        throw ere;
      } catch (Exception e) {
        throw new AppianRuntimeException(e, ErrorCode.EXPRESSION_INVALID, tree.getSource().toString());
      }
    }
  }

  /**
   * Prepares Discovery bindings with all limits.
   *
   * @param inRules  indicates that bindings should be for expressions in rules
   * @param session  Optional session
   * @param domain   Optional domain name
   * @param definedIds Fully-qualified name of variables to set to unknown
   */
  private static DiscoveryBindings prepareDefaultBindings(boolean inRules, Session session, Domain domain,
      Id[] definedIds) {
    return prepareDefaultBindings(inRules, false, session, domain, definedIds);
  }

  /**
   * Prepares Discovery bindings with all limits by loading defaults and setting
   * the defined ids to unknown.
   *
   * @param inRules  indicates that bindings should be for expressions in rules
   * @param collectDeferredTreeEvaluable passed to the bindings as collectDeferredTreeEvaluable
   * @param session  Optional session
   * @param domain   Optional domain name
   * @param definedIds Fully-qualified name of variables to set to unknown
   */
  private static DiscoveryBindings prepareDefaultBindings(boolean inRules, boolean collectDeferredTreeEvaluable,
      Session session, Domain domain, Id[] definedIds) {
    final DiscoveryBindings bindings = com.torneno.core.expr.discovery.Discovery.createTopLevelBindings(session, domain, true,
        inRules, collectDeferredTreeEvaluable, com.torneno.core.expr.discovery.Discovery.Limit.ALL);
    prepareBindings(bindings, definedIds);

    return bindings;
  }

  private static void prepareBindings(final DiscoveryBindings bindings, final Id[] definedIds) {
    // Defined ids are set after loadDefaults, so their unknown value is written last.
    // clearDefinitions runs after both steps.
    bindings.loadDefaults();
    if (definedIds != null) {
      for (int i = 0; i < definedIds.length; i++) {
        bindings.set(definedIds[i], Structure.unknown());
      }
    }
    bindings.clearDefinitions();
  }

  /**
   * Prepares Discovery bindings without default types. This method is used for
   * discovering variables.
   *
   * @param inRules  indicates that bindings should be for expressions in rules
   * @param collectDeferredTreeEvaluable passed to the bindings as collectDeferredTreeEvaluable
   * @param session  Optional session
   * @param domain   Optional domain name
   */
  private static TopLevelDiscoveryBindings prepareDefaultBindingsForVariables(boolean inRules, boolean collectDeferredTreeEvaluable,
      Session session, Domain domain) {
    // Skips loadDefaults and defined ids, unlike prepareDefaultBindings.
    final TopLevelDiscoveryBindings discoveryBindings = com.torneno.core.expr.discovery.Discovery.createTopLevelBindings(session, domain,
        true, inRules, collectDeferredTreeEvaluable, com.torneno.core.expr.discovery.Discovery.Limit.VARIABLE);
    discoveryBindings.clearDefinitions();
    return discoveryBindings;
  }

  /**
   * Runs discovery on the provided expression and then stores all record variable mappings from the provided source bindings.
   * Catches any ScriptException or AppianRuntimeException thrown during discovery rather than returning it up the stack
   * @param expression - the expression to discover the record variable mappings from
   * @param sourceBindings - the bindings that the record variable mappings will be stored in
   * @param alwaysRediscoverRecordBindings - determines if discovery will always be performed on the parsed expression
   *                                       or if we return early when RECORD_FIELDS are not null and RECORD_RELATIONSHIPS are not null
   */
  public static void discoverAndStoreAllPresentRecordBindings(Expression expression, AppianBindings sourceBindings,
      boolean alwaysRediscoverRecordBindings, ExpressionsMonitor expressionsMonitor) {
    try {
      Parse parsedExpression = ParseFactory.create(expression);
      Discovery.discoverAndStoreAllPresentRecordBindings(parsedExpression, sourceBindings, alwaysRediscoverRecordBindings, expressionsMonitor);
    } catch (ScriptException | AppianRuntimeException e) {
      // On failure the source bindings are left as they are.
    }
  }

  /**
   * Runs discovery on the provided expression and then stores all record variable mappings from the provided source bindings.
   *
   * @param parsedExpression - the parsed expression to discover the record variable mappings from
   * @param sourceBindings - the bindings that the record variable mappings will be stored in
   * @param alwaysRediscoverRecordBindings - determines if discovery will always be performed on the parsed expression or not
   *                                       if we return early when RECORD_FIELDS are not null and RECORD_RELATIONSHIPS are not null
   */
  public static void discoverAndStoreAllPresentRecordBindings(Parse parsedExpression, AppianBindings sourceBindings,
      boolean alwaysRediscoverRecordBindings, ExpressionsMonitor expressionsMonitor) {
    // Rediscovery is skipped only when both record fields and record relationships are already
    // non-null. If either is null, both are recomputed and overwritten.
    if (!alwaysRediscoverRecordBindings
        && !Value.isNull(sourceBindings.get(UiSourceBindings.DATA_RECORD_FIELDS))
        && !Value.isNull(sourceBindings.get(UiSourceBindings.DATA_RECORD_RELATIONSHIPS))) {
      return;
    }

    // Times discovery and the reads of the record maps. The nanoseconds are divided by 1,000,000
    // to report milliseconds, for example 2,500,000 ns gives 2.5 ms.
    final Stopwatch stopwatch = new Stopwatch();
    TopLevelDiscoveryBindings discoveryBindings;
    try {
      discoveryBindings = discoverBindingsInNonSystemRules(parsedExpression, null);
    } catch (AppianRuntimeException are) {
      // On failure the source bindings keep their previous values and no metric is recorded.
      return;
    }
    Map<String, Set<RecordFieldData>> recordFields = discoveryBindings.getRecordFields();
    Map<String, Set<RecordRelationshipData>> recordRelationships = discoveryBindings.getRecordRelationships();
    observeRecordFieldDiscovery(stopwatch.measureNanos() / 1_000_000d, expressionsMonitor);
    // An empty result still writes an empty map, replacing any earlier value for this key.
    if (!recordFields.isEmpty()) {
      sourceBindings.set(UiSourceBindings.DATA_RECORD_FIELDS,
          Type.MAP.valueOf(getRecordFieldsDictionary(discoveryBindings)));
    } else {
      sourceBindings.set(UiSourceBindings.DATA_RECORD_FIELDS, Type.MAP.valueOf(ImmutableDictionary.empty()));
    }
    if (!recordRelationships.isEmpty()) {
      sourceBindings.set(UiSourceBindings.DATA_RECORD_RELATIONSHIPS,
          Type.MAP.valueOf(getRecordRelationshipsDictionary(discoveryBindings)));
    } else {
      sourceBindings.set(UiSourceBindings.DATA_RECORD_RELATIONSHIPS, Type.MAP.valueOf(ImmutableDictionary.empty()));
    }
  }

  public static void observeRecordFieldDiscovery(double value, ExpressionsMonitor expressionsMonitor) {
    getMetricsObserver(expressionsMonitor).observe(DiscoveryHistogramMetric.RECORD_FIELD_BINDING_MILLISECONDS, value);
  }

  /*
   * Discovers with designer rule bindings limited to evaluables, so variables and types are not tracked.
   */
  private static TopLevelDiscoveryBindings discoverBindingsInNonSystemRules(Parse parsedExpression, Domain defaultDomain) {
    // A non-Appian exception is wrapped as EXPRESSION_INVALID with the parsed expression. The
    // session is always null here.
    try {
      Tree tree = parsedExpression.getParseTree();
      final TopLevelDiscoveryBindings discoveryBindings = com.torneno.core.expr.discovery.Discovery.createDesignerRuleDiscoveryBindings(
          null, defaultDomain, com.torneno.core.expr.discovery.Discovery.Limit.EVALUABLE);
      tree.discover(discoveryBindings);
      return discoveryBindings;
    } catch (AppianRuntimeException are) {
      throw are;
    } catch (Exception e) {
      throw new AppianRuntimeException(ErrorCode.EXPRESSION_INVALID, parsedExpression, e.getMessage());
    }
  }

  /**
   * Lazily takes the observer from the first monitor passed in and reuses it afterwards.
   */
  private static DiscoveryMetricsObserver getMetricsObserver(final ExpressionsMonitor expressionsMonitor) {
    // Later monitors are ignored once this is set. The first call needs a non-null monitor.
    if (metricsObserver == null) {
      metricsObserver = expressionsMonitor.getDiscoveryMetricsObserver();
    }
    return metricsObserver;
  }

  public static ImmutableDictionary getRecordFieldsDictionary(TopLevelDiscoveryBindings discoveryBindings) {
    Map<String, Set<RecordFieldData>> recordFields = discoveryBindings.getRecordFields();
    FluentImmutableDictionary builder = new FluentImmutableDictionary();
    recordFields.forEach((key, value) -> {
      // Each key maps to a list of the query info strings of its fields. The list order follows
      // the set's iteration order.
      String[] fieldUuids = (value).stream().map(SupportsQueryInfo::getQueryInfo).toArray(String[]::new);
      builder.put(key, Type.LIST_OF_STRING.valueOf(fieldUuids));
    });
    return builder.toImmutableDictionary();
  }

  public static ImmutableDictionary getRecordRelationshipsDictionary(TopLevelDiscoveryBindings discoveryBindings) {
    Map<String, Set<RecordRelationshipData>> recordRelationships = discoveryBindings.getRecordRelationships();
    FluentImmutableDictionary builder = new FluentImmutableDictionary();
    recordRelationships.forEach((key, value) -> {
      // Each relationship becomes a dictionary with queryInfo, targetRecordTypeUuid and isValid,
      // using the key constants above.
      ImmutableDictionary[] mapArray = value.stream().map(data -> ImmutableDictionary.of(
              Discovery.QUERY_INFO_KEY,
              Type.STRING.valueOf(data.getQueryInfo()),
              Discovery.TARGET_RECORD_TYPE_UUID_KEY,
              Type.STRING.valueOf(data.getTargetRecordTypeUuid()),
              Discovery.IS_VALID_KEY,
              Type.getBooleanValue(data.isValid())))
          .toArray(ImmutableDictionary[]::new);
      builder.put(key, Type.LIST_OF_MAP.valueOf(mapArray));
    });
    return builder.toImmutableDictionary();
  }
}
