/*
 * Represents a stored expression rule and evaluates it against call arguments. Evaluation starts
 * at eval or eval0. A constant value short-circuits it; otherwise the static eval parses the
 * expression lazily and binds each argument to an ri input, by keyword or by position. Binding
 * casts arguments, defers them, wraps them in save trees, or fills in elided arguments. The body
 * then runs in a nested context, and the call's timing is recorded. analyze and discover walk the
 * same parse tree with structure or discovery bindings instead of values. Implicit input bindings
 * come from metadataExpr and are cached in transient fields, and RuleBuilder assembles instances
 * from field maps, published rules or lambda trees.
 */
package com.torneno.core.expr.rule;

import com.torneno.common.monitoring.AggregatedDataCollectorProvider;
import com.torneno.common.monitoring.AggregatedDataCollectorType;
import com.torneno.common.monitoring.ExpressionAggregatedDataCollector;
import com.torneno.common.monitoring.ExpressionLoggingData;
import com.torneno.common.monitoring.Stopwatch;
import com.torneno.common.performance.Performance;
import com.torneno.core.Expression;
import com.torneno.core.Structure;
import com.torneno.core.data.ContextReference;
import com.torneno.core.data.Dictionary;
import com.torneno.core.design.TypeTransformer;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.DefaultEvaluable;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Expressions;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.Projection;
import com.torneno.core.expr.RuleEvaluable;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.bind.DiscoveryBindings;
import com.torneno.core.expr.bind.RuleBindings;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ParseException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionTree;
import com.torneno.core.expr.reaction.SaveTree;
import com.torneno.core.expr.signal.Liftable;
import com.torneno.core.expr.signal.LiftedRule;
import com.torneno.core.expr.signal.LiftedTree;
import com.torneno.core.expr.signal.Signal;
import com.torneno.core.expr.signal.SignalBuilder;
import com.torneno.core.expr.signal.SignalFactory;
import com.torneno.core.expr.tree.FunctionCall;
import com.torneno.core.expr.tree.IsLiteral;
import com.torneno.core.expr.tree.IsVariable;
import com.torneno.core.expr.tree.Variable;
import com.torneno.core.services.CoreAccessDesign;
import com.torneno.core.services.Services;
import com.torneno.core.structure.StructureValue;
import com.torneno.kougar.mapper.ConversionMap;
import com.torneno.process.engine.PublishedRule;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.sail.ReevaluationMetrics;
import com.torneno.services.ServiceContextFactory;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

/**
 * Only value and the transient caches (parse, parameterIds, deferredRuleInputs,
 * implicitBindingsLookup) change after construction. The transient fields are not serialized, so
 * after deserialization each is rebuilt the first time it is needed. Identity for equals and
 * hashCode rests on uuid and name alone.
 */
public class Rule extends RuleProperties implements Serializable, RuleEvaluable, Liftable<Rule> {
  private static final Logger LOG = Logger.getLogger(Rule.class);
  /**
   * Must stay the same for previously serialized instances to keep deserializing.
   */
  static final long serialVersionUID = 4L;

  /**
   * Both sets hold the integer values of RuleType constants and are filled once in the static
   * block below.
   */
  public static final Set<Integer> FREEFORM_ALL = new HashSet<Integer>();
  public static final Set<Integer> ALL = new HashSet<Integer>();

  /**
   * Query rules get a trailing input with this name; it is matched ignoring case, so "paginginfo"
   * and "pagingInfo" are the same input.
   */
  private static final String PAGING_INFO_NAME = "pagingInfo";
  private static final Id PAGING_INFO_ID = new Id(Domain.RI, PAGING_INFO_NAME);
  /**
   * Variable appended as the last argument of a query rule's top-level function call. Its token
   * text has no source, and its id is in the RI domain.
   */
  private static final Variable PAGING_INFO = new Variable(new TokenText(null, PAGING_INFO_NAME), PAGING_INFO_ID);

  /**
   * Key looked up in the dictionary produced by evaluating metadataExpr.
   */
  private static final String DEFERRED_RULE_INPUTS_KEY = "deferredRuleInputs";

  static {
    // FREEFORM_ALL holds the freeform and query rule types.
    FREEFORM_ALL.add(RuleType.FREEFORM.getValue());
    FREEFORM_ALL.add(RuleType.QUERY_RULE.getValue());

    ALL.add(RuleType.CONSTANT.getValue());
    // ALL adds the constant and decision-table types to the freeform ones, so it holds every rule
    // type listed in this block.
    ALL.addAll(FREEFORM_ALL);
    ALL.add(RuleType.DECISION_TABLE.getValue());
  }

  /**
   * Shares the repository's Performance instance rather than creating its own.
   */
  public static final Performance performance = RuleRepository.performance;

  /**
   * Identity used for equals, hashCode, metrics, the rule-uuid stack and debugger caching.
   */
  private final String uuid;
  private final Long contentId;

  /**
   * Parallel arrays indexed by input position; the constructor may append a paging-info slot to
   * both for query rules.
   */
  private final String[] parameterName;
  private final Type[] parameterType;

  /**
   * One slot per input position, null where that input has no implicit bindings; an empty array
   * means the rule has none at all. Filled lazily from metadataExpr by getDeferredRuleInputs.
   */
  private transient DeferredRuleInputs[] deferredRuleInputs;

  /**
   * Carried through the builder and getter only; evaluation does not read it.
   */
  private final String preferredEditor;

  /**
   * Expression for rule metadata. Currently only used to retrieve the
   * rule's implicit input bindings.
   */
  private final String metadataExpr;

  // maintain a list of parameter ids in same order as parameter names
  private transient Id[] parameterIds;

  /**
   * Either supplied by the builder (lambdas, copies) or built lazily by getParse from expression.
   */
  private transient Parse parse;

  /**
   * The rule value. It can be null if the value is not set at creation, or if the rule type does
   * not have an associated value.
   */
  private Value value;
  /**
   * Source text of the rule body; getParse wraps it in parentheses before parsing.
   */
  private final String expression;

  /**
   * Built on first request from getDeferredRuleInputs and kept for later lookups.
   */
  private transient ImplicitBindingsLookup implicitBindingsLookup;

  /**
   * Two immutable indexes over the same id sets, one keyed by input position and one by
   * lower-cased input name, so both lookup styles cost one map get.
   */
  private static final class ImplicitBindingsLookup {
    private final ImmutableMap<String, Set<Id>> implicitBindingsByKeyword;
    private final ImmutableMap<Integer, Set<Id>> implicitBindingsByPosition;

    private ImplicitBindingsLookup(DeferredRuleInputs[] deferredRuleInputs) {
      ImmutableMap.Builder<String, Set<Id>> byKeywordBuilder = ImmutableMap.builder();
      ImmutableMap.Builder<Integer, Set<Id>> byPositionBuilder = ImmutableMap.builder();
      // Null slots are skipped, so positions without implicit bindings get no map entry and the
      // getters return an empty set for them.
      for (int i = 0; i < deferredRuleInputs.length; i++) {
        DeferredRuleInputs binding = deferredRuleInputs[i];
        if (binding != null) {
          ImmutableSet<Id> immutableSetOfIds = ImmutableSet.copyOf(binding.getBindings().keySet());
          byPositionBuilder.put(i, immutableSetOfIds);

          // The keyword key is the lower-cased name key of the input Id.
          // ImmutableMap.Builder.build rejects duplicate keys, so two inputs whose names differ
          // only in case would make construction throw.
          String allowedInputName = binding.getName().getKey().toLowerCase();
          byKeywordBuilder.put(allowedInputName, immutableSetOfIds);
        }
      }

      implicitBindingsByPosition = byPositionBuilder.build();
      implicitBindingsByKeyword = byKeywordBuilder.build();
    }

    /**
     * Never returns null; a position with no entry yields an empty immutable set.
     */
    public Set<Id> getImplicitBindingsForInput(int inputPosition) {
      Set<Id> retrieved = implicitBindingsByPosition.get(inputPosition);
      if (retrieved != null) {
        return retrieved;
      }
      return ImmutableSet.of();
    }

    /**
     * Matching ignores case because keys were stored lower-cased; a null name or unknown name
     * yields an empty set.
     */
    public Set<Id> getImplicitBindingsForInput(String inputName) {
      if (inputName != null) {
        Set<Id> retrieved = implicitBindingsByKeyword.get(inputName.toLowerCase());
        if (retrieved != null) {
          return retrieved;
        }
      }
      return ImmutableSet.of();
    }
  }

  /**
   * Copies builder state. For query rules it also guarantees a trailing paging-info input when
   * none exists. Example: names [a, b] with types [T1, T2] become [a, b, paginginfo] and [T1, T2,
   * PagingInfo type]. If any name already matches pagingInfo ignoring case, the arrays are used as
   * given.
   */
  protected Rule(RuleBuilder builder) {
    super(builder.name, builder.originalName, builder.system, builder.isLambda, builder.type);
    uuid = builder.uuid;
    contentId = builder.contentId;
    parse = builder.parse;
    value = builder.value;
    expression = builder.expression;
    preferredEditor = builder.preferredEditor;
    metadataExpr = builder.metadataExpr;
    // May be null here; getDeferredRuleInputs then derives it from metadataExpr on first use.
    deferredRuleInputs = builder.implicitRuleInputBindings;
    if (RuleType.QUERY_RULE.equals(builder.type)) {
      int pagingInfoIndex = pagingInfoIndex(builder.parameterName);
      if (pagingInfoIndex == -1) {
        // A null or empty name array yields a one-element array holding only the paging-info name.
        if (builder.parameterName == null || builder.parameterName.length == 0) {
          parameterName = new String[] { "paginginfo" };
        } else {
          parameterName = (String[]) ArrayUtils.add(builder.parameterName, "paginginfo");
        }
        // The paging-info input is typed from the PagingInfo qualified name.
        Type pagingInfoType = Type.getType(PagingInfo.QNAME);
        if (builder.parameterType == null || builder.parameterType.length == 0) {
          parameterType = new Type[] { pagingInfoType };
        } else {
          parameterType = (Type[]) ArrayUtils.add(builder.parameterType, pagingInfoType);
        }
        // Ids are appended only when the builder supplied some. A null array stays null so that
        // getParameterIds later derives ids from the names, which already include the appended
        // paging-info name.
        if (builder.parameterIds != null) {
          if (builder.parameterIds.length == 0) {
            parameterIds = new Id[] { PAGING_INFO_ID };
          } else {
            parameterIds = (Id[]) ArrayUtils.add(builder.parameterIds, PAGING_INFO_ID);
          }
        } else {
          parameterIds = builder.parameterIds;
        }
      } else {
        parameterName = builder.parameterName;
        parameterType = builder.parameterType;
        parameterIds = builder.parameterIds;
      }
    } else {
      // Non-query rules keep the builder's arrays as they are, with no length checks here.
      parameterName = builder.parameterName;
      parameterType = builder.parameterType;
      parameterIds = builder.parameterIds;
    }
  }

  private static final int NOT_FOUND = -1;

  /**
   * Returns the first position whose name equals pagingInfo ignoring case, or NOT_FOUND (-1) for a
   * null array or no match. For example, [x, PAGINGINFO] gives 1.
   */
  private static int pagingInfoIndex(String[] parameterName) {
    if (parameterName == null) {
      return NOT_FOUND;
    }

    int length = parameterName.length;
    for (int i = 0; i < length; i++) {
      if (PAGING_INFO_NAME.equalsIgnoreCase(parameterName[i])) {
        return i;
      }
    }

    return NOT_FOUND;
  }

  @Override
  public final Rule lift() {
    return new LiftedRule(new Rule.RuleBuilder(this));
  }

  @Override
  public ReevaluationMetrics.Kind getMetricsKind() {
    return isSystem() ? ReevaluationMetrics.Kind.SYSTEM_RULE :
      getType() == RuleType.QUERY_RULE ? ReevaluationMetrics.Kind.QUERY_RULE : ReevaluationMetrics.Kind.RULE;
  }

  public Value getValue() {
    return value;
  }

  /**
   * Once set to a non-null value, eval returns it without touching the expression, and analyze
   * returns it as a StructureValue.
   */
  public void setValue(Value value) {
    this.value = value;
  }

  public String getExpression() {
    return expression;
  }

  public String getPreferredEditor() {
    return preferredEditor;
  }

  public String getMetadataExpr() {
    return metadataExpr;
  }

  /**
   * The returned array is never null once computed; an empty array means no implicit bindings.
   */
  private DeferredRuleInputs[] getDeferredRuleInputs() {
    if (deferredRuleInputs == null) {
      /* Note: there is no locking here, so concurrent evaluation may
         result in multiple calls to toImplicitRuleInputBindings().
      */
      deferredRuleInputs = toImplicitRuleInputBindings();
    }
    return deferredRuleInputs;
  }

  /**
   * Evaluates metadataExpr in a freshly built context and casts the result to a dictionary. Its
   * deferredRuleInputs entry must be a dictionary mapping input names to dictionaries of binding
   * id to type. Input names are matched to parameters ignoring case, and names with no matching
   * parameter are ignored. Parameters missing from the dictionary keep a null slot. Example:
   * parameters [a, b] and deferredRuleInputs {B: {x: T}} give [null, inputs for b with {x: T}].
   */
  private DeferredRuleInputs[] toImplicitRuleInputBindings() {
    // A null or empty metadataExpr means no implicit bindings, so evaluation is skipped.
    if (Strings.isNullOrEmpty(metadataExpr)) {
      /* If the metadataExpr is not set there are no implicit bindings, use empty set. */
      return new DeferredRuleInputs[0];
    }
    AppianScriptContext context = AppianScriptContextBuilder.init().build();
    Dictionary metadata = (Dictionary) ((Value) Expressions.evalAndCast(context, Type.DICTIONARY)
        .apply(metadataExpr)).getValue();
    Value deferredRuleInputsValue = (Value) metadata.get(DEFERRED_RULE_INPUTS_KEY);
    // A metadata dictionary without a usable deferredRuleInputs value also means no implicit
    // bindings.
    if (Value.isNull(deferredRuleInputsValue)) {
      return new DeferredRuleInputs[0];
    }
    Dictionary ruleBindings = (Dictionary) deferredRuleInputsValue.getValue();

    String[] parameterNames = getParameterName();
    Id[] parameterIds = getParameterIds();

    // Sized from getParameterIds, which derives ids from the names when needed, so slot i lines up
    // with parameterNames[i].
    DeferredRuleInputs[] ruleBindingsResult = new DeferredRuleInputs[parameterIds.length];
    // There may be map entries that do not correspond to one of the rule's expected parameters or some parameters may
    // be missing so we need to loop through the entries and match them
    for(Map.Entry<String, Object> entry : ruleBindings.entrySet()) {
      String riName = entry.getKey().toLowerCase();
      Value entryValue = (Value) entry.getValue();
      // Not all entries will contain ri!bindings, these are optional keys
      Dictionary riBindings;
      // A null inner value still marks the input as deferred, just with no declared bindings.
      if(Value.isNull(entryValue)) {
        riBindings = (Dictionary) Dictionary.empty().getValue();
      } else {
        riBindings = (Dictionary) entryValue.getValue();
      }
      ImmutableMap<Id, Type> declaredBindings = getDeclaredRuleInputBindings(riBindings);
      for (int i = 0; i < parameterNames.length; i++) {
        // The key is lowercased before this comparison, so the parameter name is matched ignoring
        // case.
        if(riName.equalsIgnoreCase(parameterNames[i])) {
          // Only the first matching parameter position receives the entry; the break stops further
          // matching for this key.
          ruleBindingsResult[i] =  new DeferredRuleInputs(parameterIds[i], declaredBindings);
          break;
        }
      }
    }
    return ruleBindingsResult;
  }

  /**
   * Each inner value is a Value whose runtime value holds a Type. Each key becomes an Id through
   * the single-argument constructor, and a repeated Id would make build() throw.
   */
  private ImmutableMap<Id, Type> getDeclaredRuleInputBindings(Dictionary riBindings) {
    ImmutableMap.Builder<Id, Type> builder = ImmutableMap.builder();

    for (Map.Entry<String, Object> innerEntry : riBindings.entrySet()) {
      String bindingId = innerEntry.getKey();
      Type bindingType = (Type) ((Value) innerEntry.getValue()).getRuntimeValue().getValue();
      builder.put(new Id(bindingId), bindingType);
    }
    return builder.build();
  }

  //calling this method will automatically do the work to generate and cache the implicit bindings
  public Set<Id> getImplicitBindingsForInput(String inputName) {
    return lazilyGetImplicitBindingsLookup().getImplicitBindingsForInput(inputName);
  }

  /**
   * Position-based counterpart of the lookup above; it also builds and caches the lookup on first
   * call.
   */
  public Set<Id> getImplicitBindingsForInput(int inputPosition) {
    return lazilyGetImplicitBindingsLookup().getImplicitBindingsForInput(inputPosition);
  }

  /**
   * No locking, as with deferredRuleInputs: concurrent first calls may each build a lookup, and
   * whichever assignment lands last is kept.
   */
  private ImplicitBindingsLookup lazilyGetImplicitBindingsLookup() {
    if (implicitBindingsLookup == null) {
      implicitBindingsLookup = new ImplicitBindingsLookup(getDeferredRuleInputs());
    }
    return implicitBindingsLookup;
  }

  /**
   * The first call evaluates metadataExpr if that has not happened yet.
   */
  public boolean hasImplicitBindings() {
    return getDeferredRuleInputs().length > 0;
  }

  /**
   * Pairs an input's Id with the declared types of its implicit bindings. isDeferredRuleInput
   * compares the Id with keyword Ids; ImplicitBindingsLookup uses the keys of the map.
   */
  private static final class DeferredRuleInputs {
    private final Id name;
    private final Map<Id, Type> bindings;

    public DeferredRuleInputs(Id name, Map<Id, Type> bindings) {
      this.name = name;
      this.bindings = bindings;
    }

    public Id getName() {
      return name;
    }

    public Map<Id, Type> getBindings() {
      return bindings;
    }
  }

  @Override
  public Value eval0(EvalPath evalPath, String[] keywords, Value[] body, AppianScriptContext context) throws ScriptException {
    return eval(evalPath, context, keywords, (Object[]) body);
  }

  @VisibleForTesting
  Parse getParse() {
    if (getType() == RuleType.CONSTANT) {
      return null;
    }
    try {
      Parse localParse = this.parse;
      if (localParse == null) {
        // For example, an expression "a + b" is parsed as "(a + b)".
        localParse = ParseFactory.create(expression != null && expression.length() > 0 ? "(" + expression + ")" : "");
        // Query rules are wrapped only when the parse is first built here. A parse supplied by the
        // builder is returned as is, so a copied rule shares the already wrapped parse instead of
        // appending the paging argument again.
        if (getType() == RuleType.QUERY_RULE) {
          localParse = new QueryRuleOptionalParamParse(localParse);
        }
        this.parse = localParse;
      }
      return this.parse;
    } catch (ExpressionRuntimeException e) {
      throw e.inParseRule(this);
    }
    catch (Exception e) {
      throw new ParseException(e)
        .inParseRule(this);
    }
  }

  /**
   * True only when the array's own runtime type is Tree[] (or an array of a Tree subtype); an
   * Object[] that happens to hold trees does not count.
   */
  private static boolean isTreeArray(Object[] body) {
    return body instanceof Tree[];
  }

  @Override
  public Value eval(EvalPath evalPath, String[] keywords, Object[] body, AppianScriptContext context) throws ScriptException {
    return isTreeArray(body) ? evalWithMetrics(evalPath, keywords, body, context) : eval(evalPath, context, keywords, body);
  }

  /**
   * Start and stop are paired in a finally block. Both are skipped when the context reports that a
   * looping function already tracks this kind and name, so the rule is not counted twice.
   */
  private Value evalWithMetrics(EvalPath evalPath, String[] keywords, Object[] body, AppianScriptContext context) throws ScriptException {
    ReevaluationMetrics.Kind kind = getMetricsKind();
    boolean metricsAlreadyStarted = context.insideLoopingFunction(kind, getName());
    if(!metricsAlreadyStarted) {
      ReevaluationMetrics.start(kind, getName());
    }
    try {
      return eval(evalPath, context, keywords, body);
    } finally {
      if(!metricsAlreadyStarted) {
        ReevaluationMetrics.stop(kind, getName());
      }
    }
  }

  /**
   * A constant value short-circuits evaluation. Lambdas are reported under the fixed name "l"
   * rather than their own name.
   */
  private Value eval(EvalPath evalPath, AppianScriptContext context, String[] keywords, Object... body) throws ScriptException {
    if (value != null) {
      return value;
    }
    return eval(evalPath, this, context, isLambda() ? "l" : name, getParameterIds(), parameterType, keywords, body);
  }

  /**
   * Values are returned unchanged. Trees first receive the cast type, then take one of three
   * paths. Deferred inputs become TREE values holding a deferred tree. Non-variable trees bound to
   * an LValue input outside save mode become reaction-tree values wrapping a SaveTree. Anything
   * else is evaluated, and a DEFERRED result signals a switch to projection.
   */
  private static Value evalTreeOrValue(EvalPath evalPath, Type to, Object arg, int argumentNumber, Id keyword, AppianScriptContext context, Rule rule) throws ScriptException {
    if (arg instanceof Value) {
      return (Value) arg;
    }
    Tree tree = ((Tree)arg);
    if (to != null) {
      tree.setCastType(to);
    }
    // Lambda arguments are evaluated in the context from peekLambdaExecutionContext. The deferral
    // and plain-evaluation branches use it, while the SaveTree branch is given the context passed
    // in.
    AppianScriptContext actualContext = rule.isLambda() ? context.peekLambdaExecutionContext() : context;

    if (isDeferredRuleInput(rule, argumentNumber, keyword)) {
      //defer mode - the argument is deferred instead of evaluated
      Tree deferred = tree.defer(evalPath, actualContext, to);
      return Type.TREE.valueOf(deferred);
    } else if  ((to != null) &&
            !(tree instanceof IsVariable) &&
            to.isLValueNoContextReferenceType() &&
            !context.isSaveMode()) {
      // Arguments passed to a rule input of an LValue type are wrapped in a SaveTree
      // reaction tree to introduce save scope, see {@link SaveTree}
      final Tree effectiveTree = tree instanceof Signal.SignalTree ? ((Signal.SignalTree) tree).getSignal().update() : tree;
      SaveTree saveTree = new SaveTree(evalPath, context, effectiveTree, to);
      // List-typed inputs receive a one-element list of reaction trees; other inputs receive a
      // single reaction tree.
      if (to.isListType()) {
        return Type.LIST_OF_REACTION_TREE.valueOf(new ReactionTree[]{saveTree});
      } else {
        return Type.REACTION_TREE.valueOf(saveTree);
      }
    } else {
      Value argValue = tree.eval(evalPath, actualContext);
      if (Type.DEFERRED.equals(argValue.getType())) {
        DefaultEvaluable.SwitchToProjection.signal();
      }
      return argValue;
    }
  }

  /**
   * Positional calls check the slot at argumentNumber, which must be below the array length.
   * Keyword calls scan for a slot whose input Id equals the keyword Id. An empty array returns
   * false before any indexing.
   */
  private static boolean isDeferredRuleInput(Rule rule, int argumentNumber, Id keyword) {
    DeferredRuleInputs[] implicitRuleInputBindings = rule.getDeferredRuleInputs();
    if (implicitRuleInputBindings.length == 0) {
      return false;
    }
    if (keyword == null) {
      return implicitRuleInputBindings[argumentNumber] != null;
    } else {
      for (int i = 0; i < implicitRuleInputBindings.length; i++) {
        DeferredRuleInputs info = implicitRuleInputBindings[i];
        if (info != null && keyword.equals(info.getName())) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Evaluates or defers one argument, then casts it with casting locked. Non-literal trees are
   * wrapped in per-parameter metrics keyed by position and keyword, and the finally block stops
   * them even when evaluation or casting throws. Literals are evaluated without metrics.
   */
  private static Value cast(EvalPath evalPath, Object arg, Type castType, AppianScriptContext context, int argumentNumber, Id keyword, Rule rule) throws ScriptException {
    String metricKey = keyword == null ? null : keyword.getKey();
    if (arg instanceof Tree && !(arg instanceof IsLiteral)) {
      // literal arguments are not tracked in the parameter metrics
      ReevaluationMetrics.startParam(argumentNumber, metricKey);
    }
    try {
      // The eval path gains the keyword (or null) and position so nested evaluation is attributed
      // to this argument.
      Value value = evalTreeOrValue(evalPath.addKeyword(metricKey, argumentNumber), castType, arg, argumentNumber, keyword, context, rule);
      return castRuleParameter(castType, context, value, true);
    } finally {
      if (arg instanceof Tree && !(arg instanceof IsLiteral)) {
        ReevaluationMetrics.stopParam(argumentNumber, metricKey);
      }
    }
  }

  //only lock on CR at this time.
  public static Value castRuleParameter(Type castType, AppianScriptContext context, Value value, boolean lockCasting) {
    if (value == null) {
      return null;
    }

    if (Type.CONTEXT_REFERENCE.equals(value.getType())) {
      ContextReference contextReference = (ContextReference) value.getValue();
      if (contextReference == null) {
        return value;
      } else {
        return Type.CONTEXT_REFERENCE.valueOf(contextReference.alias(castType, lockCasting));
      }
    }

    if (castType == null) {
      return value;
    }

    Value runtimeValue = value.getRuntimeValue();
    Object rawValue = runtimeValue.getValue();
    if (rawValue instanceof Tree || rawValue instanceof Tree[]) {
      return runtimeValue;
    }
    return castType.cast(value, context.getSession());
  }

  /**
   * Binds the arguments and evaluates the body in a nested RI-scoped context. The metrics,
   * rule-uuid stack and after-eval hook are unwound in an inner finally. The outer finally records
   * timing whether or not evaluation succeeded: system rules as FUNCTION, other non-lambda rules
   * as RULE with their uuid, and lambdas not at all.
   */
  public static Value eval(EvalPath evalPath, Rule rule, AppianScriptContext context, String name, Id[] parameterIds, Type[] parameterType, String[] keywords, Object... body) throws ScriptException {
    Stopwatch stopwatch = new Stopwatch();

    try {
      // Switch to deferred projections when any argument is deferred
      for (Object arg : body) {
        // The signal fires once per deferred argument, not just once per call.
        if (Projection.isDeferred(arg)) {
          DefaultEvaluable.SwitchToProjection.signal();
        }
      }

      // For constant rules without a value, getParse returns null and that null is what gets
      // passed on.
      Parse parse = rule.getParse();
      DebuggerService.cacheRuleStructure(rule.getUuid(), parse);
      RuleBindings ruleInputBindings = new RuleBindings(keywords);

      final Type[] parameterCastTypes;
      // A non-null keywords array selects keyword binding even if it is empty; only null selects
      // positional binding.
      if (keywords != null) {
        parameterCastTypes = prepareBindingsKeywords(evalPath, context, rule, ruleInputBindings, parameterIds, parameterType, keywords, body);
      } else {
        parameterCastTypes = prepareBindingsPositional(evalPath, context, rule, ruleInputBindings, name, parse, parameterIds, parameterType, body);
      }

      // Started after argument binding, so time spent evaluating arguments is not counted as body
      // time.
      ReevaluationMetrics.start(ReevaluationMetrics.Kind.BODY);
      // Pushed only around the body and popped in finally, so the uuid stack stays balanced even
      // when the body throws.
      context.pushRuleUuid(rule.getUuid());
      try {
        // The nested context chains to the caller's context, uses RI as its default domain and
        // opens a new binding scope, so ri! references resolve to the bindings prepared above.
        AppianScriptContext nestedContext = AppianScriptContextBuilder.init()
          .parent(context)
          .bindings(ruleInputBindings)
          .domain(Domain.RI)
          .createBindingScope()
          .build();
        nestedContext.setName(new String[] { "Rule nestedContext(", name, ")" });

        EvalPath ruleBodyEvalPath = evalPath.addRuleInvocation(name);
        Value ruleResult = rule.evalBody(ruleBodyEvalPath, parse, nestedContext, parameterCastTypes, body);
        // A null body result becomes a typed null Value; callers never see a Java null from here.
        return (ruleResult == null) ? Type.NULL.valueOf(null) : ruleResult;
      } catch (ExpressionRuntimeException e) {
        // Runtime errors from the body are tagged with this rule before propagating.
        throw e.inRule(rule).addSpan(-1);
      } finally {
        context.popRuleUuid();
        // The hook runs after the uuid is popped and before body metrics stop, on both success and
        // failure.
        rule.onAfterRuleEval(context);
        ReevaluationMetrics.stop(ReevaluationMetrics.Kind.BODY);
      }
    } finally {
      // Placed in finally, so failed evaluations are timed too; the stopwatch is read once in
      // whichever branch applies.
      ExpressionAggregatedDataCollector aggregatedDataCollector =
        (ExpressionAggregatedDataCollector) AggregatedDataCollectorProvider.getAggregatedDataCollector(AggregatedDataCollectorType.EXPRESSION);

      if (rule.isSystem()) {
        aggregatedDataCollector.recordData(new ExpressionLoggingData(
          name,
          ExpressionAggregatedDataCollector.ExpressionType.FUNCTION,
          stopwatch.stopGetTimeMs()
        ));
      } else if (!rule.isLambda()) {
        aggregatedDataCollector.recordData(new ExpressionLoggingData(
          name,
          ExpressionAggregatedDataCollector.ExpressionType.RULE,
          rule.getUuid(),
          stopwatch.stopGetTimeMs()
        ));
      }
    }
  }

  /**
   * Prepare rule bindings for the case where the rule was passed keywords arguments.
   *
   * @see #prepareBindingsPositional(EvalPath, AppianScriptContext, Rule, RuleBindings, String, Parse, Id[], Type[], Object...)
   */
  private static Type[] prepareBindingsKeywords(EvalPath evalPath, AppianScriptContext context, Rule rule, RuleBindings ruleInputBindings, Id[] parameterIds, Type[] parameterType, String[] keywords, Object... body) throws ScriptException {
    int paramLength = parameterIds.length;
    Type[] parameterCastTypes = new Type[keywords.length];
    // "updatedBody" keeps track of which arguments actually correspond to a rule parameter (as opposed to being passed through in the 'rest' parameter)
    Object[] updatedBody = new Object[paramLength];
    PARAM_LOOP:
    for (int i = 0; i < paramLength; i++) {
      Type type = parameterType[i];
      Id parameterId = parameterIds[i];
      // An input whose Id has no original key can never be matched by keyword and always gets its
      // elided value.
      String expect = parameterId.getOriginalKey();
      if (expect != null) {
        int keywordsLength = keywords.length;
        for (int j = 0; j < keywordsLength; j++) {
          if (expect.equalsIgnoreCase(keywords[j])) {
            // Deferred and variant inputs are bound with a null cast type, so the argument keeps
            // its own type.
            if (Type.DEFERRED.equals(type) || Type.VARIANT.equals(type) || Type.LIST_OF_VARIANT.equals(type)) {
              parameterCastTypes[j] = null;
              ruleInputBindings.put(parameterId, cast(evalPath, body[j], null, context, j, parameterId, rule));
            } else {
              try {
                parameterCastTypes[j] = type;
                ruleInputBindings.put(parameterId, cast(evalPath, body[j], type, context, j, parameterId, rule));
              } catch (InvalidTypeException e) {
                throw new FunctionException("Could not cast to " + type.getTypeName(), e);
              }
            }
            // updatedBody is indexed by input position, so the hook sees arguments aligned with
            // inputs and null for unmatched ones.
            updatedBody[i] = body[j];
            continue PARAM_LOOP;
          }
        }
      }
      // Reached only when no keyword matched; continue PARAM_LOOP skips this line after a match.
      ruleInputBindings.put(parameterId, type.getElidedParameter());
    }
    rule.onBeforeRuleEval(ruleInputBindings, updatedBody, context);
    return parameterCastTypes;
  }

  /**
   * Prepare rule bindings in the usual case where the rule was passed positional arguments.
   */
  private static Type[] prepareBindingsPositional(EvalPath evalPath, AppianScriptContext context, Rule rule, RuleBindings ruleInputBindings, String name, Parse parse, Id[] parameterIds, Type[] parameterType, Object... body) throws ScriptException {
    // The before-eval hook receives the caller's original body array, without the nulls that
    // synthesizeElidedArguments may add inside the internal method.
    Type[] parameterCastTypes = prepareBindingsPositionalInternal(evalPath, context, ruleInputBindings, name, parse, parameterIds, parameterType, rule, body);
    rule.onBeforeRuleEval(ruleInputBindings, body, context);
    return parameterCastTypes;
  }

  /**
   * Prepare rule bindings in the usual case where the rule was passed positional arguments.
   */
  private static Type[] prepareBindingsPositionalInternal(EvalPath evalPath, AppianScriptContext context, AppianBindings ruleInputBindings, String name, Parse parse, Id[] parameterIds, Type[] parameterType, Rule rule, Object... body) throws ScriptException {
    int actualArgumentCount = body.length;
    int expectedArgumentCount = parameterIds.length;
    // The body may be replaced by a Value array whose entries are already evaluated; cast then
    // returns those Values unchanged before casting them.
    body = synthesizeElidedArguments(evalPath, context, name, parse, parameterType, rule, actualArgumentCount, expectedArgumentCount, body);
    int length = body.length;
    Type[] parameterCastTypes = new Type[length];
    if (parameterType == null) {
      for (int i = 0; i < length; i++) {
        parameterCastTypes[i] = null;
        ruleInputBindings.put(parameterIds[i], cast(evalPath, body[i], null, context, i, null, rule));
      }
    } else {
      if (length != parameterType.length) {
        // The message reports the expected name count, which equals the number of ids, alongside
        // the type count.
        throw new FunctionException("Invalid rule, has "+expectedArgumentCount+" names, but " + parameterType.length + " types.");
      }
      for (int i = 0; i < length; i++) {
        Type type = parameterType[i];
        // Same rule as in keyword binding: deferred and variant inputs are bound uncast.
        if (Type.DEFERRED.equals(type) || Type.VARIANT.equals(type) || Type.LIST_OF_VARIANT.equals(type)) {
          parameterCastTypes[i] = null;
          ruleInputBindings.put(parameterIds[i], cast(evalPath, body[i], null, context, i, null, rule));
        } else {
          try {
            parameterCastTypes[i] = type;
            ruleInputBindings.put(parameterIds[i], cast(evalPath, body[i], type, context, i, null, rule));
          } catch (InvalidTypeException e) {
            throw new FunctionException("Could not cast to " + type.getTypeName(), e);
          }
        }
      }
    }
    return parameterCastTypes;
  }

  /**
   * When a function call provides fewer parameters than this rule expects, we handle this case in a few different ways.
   * See the source below for those different cases.
   */
  private static Object[] synthesizeElidedArguments(EvalPath evalPath, AppianScriptContext context, String name, Parse parse, Type[] parameterType, Rule rule, int actualArgumentCount, int expectedArgumentCount, Object... body) throws ScriptException {
    if (actualArgumentCount != expectedArgumentCount) {
      boolean elideMissingParameters = isQueryRuleWithLastParameterMissing(parse, actualArgumentCount, expectedArgumentCount) ||
          isSystemRuleWithParametersMissing(rule, actualArgumentCount, expectedArgumentCount);
      if (!elideMissingParameters) {
        throw new FunctionException("Rule '"+ name + "' has " + expectedArgumentCount + " parameters, but instead passed "  + actualArgumentCount + " parameters.");
      }
      // Both accepted cases require fewer arguments than expected, so here no argument was passed
      // and the body becomes a single null.
      if (expectedArgumentCount == 1) {
        // a single expected parameter with none passed: the only argument is null
        body = new Value[] { Type.NULL.valueOf(null) };
      } else if (isTreeArray(body)) {
        Value[] r = new Value[expectedArgumentCount];
        for (int i = 0; i < actualArgumentCount; i++) {
          ReevaluationMetrics.startParam(i, null);
          try {
            r[i] = evalTreeOrValue(evalPath.addPosition(i), parameterType[i], body[i], i, null, context, rule);
          } finally {
            ReevaluationMetrics.stopParam(i, null);
          }
        }
        for (int i = actualArgumentCount; i < expectedArgumentCount; i++) {
          r[i] = Type.NULL.valueOf(null);
        }
        body = r;
      } else {
        // Non-tree bodies keep their elements and gain one null per missing position; for example,
        // 1 given and 3 expected appends 2 nulls.
        int elidedArgumentCount = expectedArgumentCount - actualArgumentCount;
        Object[] elidedArguments = new Object[elidedArgumentCount];
        for (int i = 0; i < elidedArgumentCount; i++) {
          elidedArguments[i] = Type.NULL.valueOf(null);
        }
        body = ArrayUtils.addAll(
            body,
            elidedArguments
        );
      }
    }
    return body;
  }

  private static boolean isSystemRuleWithParametersMissing(Rule rule, int actualArgumentCount, int expectedArgumentCount) {
    // System rules may omit any number of trailing arguments, but never pass extra ones.
    return rule.isSystem() && actualArgumentCount < expectedArgumentCount;

  }

  private static boolean isQueryRuleWithLastParameterMissing(Parse parse, int actualArgCount, int expectedArgCount) {
    // The parse type identifies query rules, and only the single trailing paging-info argument may
    // be omitted.
    return parse instanceof QueryRuleOptionalParamParse && expectedArgCount == 1 + actualArgCount;
  }

  @Override
  public boolean supportsReferences() {
    return true;
  }

  /**
   * Subclass to wrap parses of query rules. When the parse tree is a function call,
   * the PAGING_INFO variable is appended to it as a final argument.
   */
  @VisibleForTesting
  static final class QueryRuleOptionalParamParse extends Parse {
    protected QueryRuleOptionalParamParse(Parse parse) {
      super(parse.getEngine(), updateTree(parse.getParseTree()));
    }

    private static Tree updateTree(Tree parseTree) {
      if (!(parseTree instanceof FunctionCall)) {
        return parseTree;
      }
      FunctionCall fc = (FunctionCall) parseTree;
      fc.appendArgument(PAGING_INFO);
      return fc;
    }
  }

  public String getUuid() {
    return uuid;
  }

  public Long getContentId() {
    return contentId;
  }

  public String[] getParameterName() {
    return parameterName;
  }

  /**
   * Explicit ids win. Otherwise ids are derived from the names in the RI domain (an empty array
   * when there are no names) and cached without locking, so concurrent first calls may each derive
   * an equal array.
   */
  private Id[] getParameterIds() {
    Id[] ret = parameterIds;
    if (ret != null) {
      return ret;
    }
    final String[] parameterNames = this.parameterName;
    if (parameterNames == null) {
      ret = new Id[0];
    } else {
      int length = parameterNames.length;
      ret = new Id[length];
      for (int i = 0; i < length; i++) {
        ret[i] = new Id(Domain.RI, parameterNames[i]);
      }
    }
    parameterIds = ret;
    return ret;
  }

  public Type[] getParameterType() {
    return parameterType;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("[name=").append(name);
    sb.append(",uuid=").append(uuid);
    if (value != null) {
      sb.append(",value=").append(value);
    }
    if (expression != null) {
      sb.append(",expression=").append(expression);
    }
    sb.append(",contentId=").append(contentId);
    sb.append(",type=").append(getType());
    sb.append(",parameters={");
    if (parameterName != null
      && parameterType != null
      && parameterName.length == parameterType.length) {
      int length = parameterName.length;
      for (int i = 0; i < length; i++) {
        if (i != 0) {
          sb.append(',');
        }
        sb.append(parameterName[i]).append('(').append(parameterType[i]).append(')');
      }
    }
    sb.append('}');
    sb.append(']');
    return sb.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Rule)) return false;

    Rule other = (Rule)o;

    if (uuid != null && name != null) {
      return uuid.equals(other.uuid) && name.equals(other.name);
    }

    if (uuid == null) {
      if (other.uuid != null) return false;
    } else if (!uuid.equals(other.uuid)) return false;

    if (name == null) {
      if (other.name != null) return false;
    } else if (!name.equals(other.name)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Null fields contribute 0, so a rule with neither uuid nor name hashes to 0.
    int hash = (uuid != null) ? uuid.hashCode() : 0;
    hash += (name != null) ? name.hashCode() : 0;
    return hash;
  }

  /**
   * No-op extension point, called once all inputs are bound and before the body context is built.
   */
  protected void onBeforeRuleEval(RuleBindings ruleInputBindings, Object[] body,
                                  AppianScriptContext context) {
  }

  /**
   * Evaluate the body of the rule.
   *
   * This method can be implemented by a subclass to extend the behavior of
   * rules. It can be used to either transform the parse tree to be evaluated,
   * or to perform some additional work after the tree has been evaluated.
   *
   * The default implementation evaluates the expression associated with the
   * rule on the parse tree as represented by the #parse#
   *
   * This method should not have side-effects; any actions associated with the
   * overriding method should be done in #onBeforeRuleEval# or
   * #onAfterRuleEval#.
   */
  protected Value evalBody(EvalPath evalPath, Parse parse, AppianScriptContext bodyContext, Type[] parameterType, Object... args) throws ScriptException {
    // The result is dereferenced before it is returned; a null result stays null, and eval then
    // turns it into a typed null.
    Tree tree = parse.getParseTree();
    Value result = tree.eval(evalPath, bodyContext);
    return (result == null) ? null : result.dereference();
  }

  /**
   * No-op extension point, called from a finally block, so it runs even when the body throws.
   */
  protected void onAfterRuleEval(AppianScriptContext context) {
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) throws ScriptException {
    if (value != null) {
      //If the value is present return a StructureValue type of Structure
      return new StructureValue(value);
    }

    Structure result = analyzeLiteral(bindings, keywords, body);
    if (result != null) {
      return result;
    }
    // Calling getParse here also fills the parse field, which the query-rule check below reads
    // directly.
    Tree rule = getParse().getParseTree();

    // translate the body to RI parameters.
    int length = body.length;
    final String[] parameterName = this.parameterName != null ? this.parameterName : new String[0];
    int paramLength = parameterName.length;
    Structure[] pass = new Structure[paramLength];
    if (keywords != null) {
      for (int i = 0; i < paramLength; i++) {
        Type type = this.parameterType[i];
        String expect = parameterName[i];
        boolean found = false;
        if (expect != null) {
          for (int j = 0; j < keywords.length; j++) {
            if (expect.equals(keywords[j])) {
              found = true;
              if (!Type.DEFERRED.equals(type) && !Type.VARIANT.equals(type) && !Type.LIST_OF_VARIANT.equals(type)) {
                pass[i] = Structure.cast(type, body[j], bindings.getSession());
              }
              break;
            }
          }
        }
        if (!found) {
          pass[i] = new StructureValue(type.getElidedParameter());
        }
      }
    } else {
      if (length != parameterName.length) {
        // Positional calls may differ in count only for a query-rule parse missing exactly its
        // last argument; a null structure is appended for it.
        if (parameterName.length != 1 + length || !(this.parse instanceof QueryRuleOptionalParamParse)) {
          throw new FunctionException("Rule '"+ name + "' has " + parameterName.length + " parameters, but instead passed "  + length + " parameters.");
        }
        // Query rules are allowed to elide the final argument; a null argument is appended here.
        length++;
        body = (Structure[]) ArrayUtils.add(body, new StructureValue(Type.NULL.valueOf(null)));
      }
      if (this.parameterType != null) {
        if (length != this.parameterType.length) {
          throw new FunctionException("Invalid rule, has "+parameterName.length+" names, but " + this.parameterType.length + " types.");
        }
        for (int i = 0; i < length; i++) {
          Type type = this.parameterType[i];
          if (Type.DEFERRED.equals(type) || Type.VARIANT.equals(type) || Type.LIST_OF_VARIANT.equals(type)) {
            // Untyped inputs pass their structure through uncast.
            pass[i] = body[i];
          } else {
            pass[i] = Structure.cast(type, body[i], bindings.getSession());
          }
        }
      } else {
        // With no declared types, the structures are bound as given.
        pass = body;
      }
    }

    StructureBindings ruleInputBindings = new StructureBindings(bindings.getSession());
    ruleInputBindings.setParent(bindings);
    ruleInputBindings.setDefaultDomain(Domain.RI);
    Id[] parameterIds = getParameterIds();
    if (parameterName != null) {
      for (int i = 0; i < paramLength; i++) {
        ruleInputBindings.put(parameterIds[i], pass[i]);
      }
    }
    return rule.analyze(ruleInputBindings);
  }

  @Override
  public void discover(DiscoveryBindings bindings, String[] keywords, Tree... parameters) throws ScriptException {

    if (!bindings.isWithinRules()) {
      //rule internals should not be discovered on the first pass. Only dependent entities that make up the rule
      return;
    }
    Tree rule = getParse().getParseTree();
    if (bindings.ruleName(name, contentId, uuid, TokenText.getLine(rule.getSource()))) {
      // translate the body to RI parameters.
      // every parameter is bound to an unknown structure.
      final String[] parameterName = this.parameterName != null ? this.parameterName : new String[0];
      int paramLength = parameterName.length;
      DiscoveryBindings ruleInputBindings = new DiscoveryBindings(bindings);
      ruleInputBindings.setDefaultDomain(Domain.RI);
      Id[] parameterIds = getParameterIds();
      for (int i = 0; i < paramLength; i++) {
        ruleInputBindings.put(parameterIds[i], Structure.unknown());
      }
      rule.discover(ruleInputBindings);
    }
  }

  @Override
  public Signal newSignal(SignalBuilder builder) throws ScriptException {
    return SignalFactory.newRule(builder);
  }

  /**
   * Builder for Rules.
   */
  public static class RuleBuilder {
    private static final String VALUE_KEY = "value";
    private static final String EXPRESSION_KEY = "expression";
    private static final String LAMBDA_KEY = "lambda";
    public static final String SYSTEM_KEY = "system";
    private static final String PARAMETER_TYPE_KEY = "parameterType";
    private static final String PARAMETER_NAME_KEY = "parameterName";
    private static final String INTERNAL_TYPE_KEY = "internalType";
    private static final String CONTENT_ID_KEY = "contentId";
    private static final String UUID_KEY = "uuid";
    private static final String ORIGINAL_NAME_KEY = "originalName";
    private static final String NAME_KEY = "name";
    private static final String PREFERRED_EDITOR_KEY = "preferredEditor";
    /**
     * The map key for metadataExpr, despite the constant's name.
     */
    private static final String IMPLICIT_RULE_INPUT_BINDINGS_EXPR_KEY = "metadataExpr";

    private String name;
    private String originalName;
    private String uuid;
    private Long contentId;
    private String[] parameterName;
    private Type[] parameterType;
    private RuleType type;
    private boolean system;
    private boolean isLambda;
    private Id[] parameterIds;

    private Parse parse;
    private Value value;
    private String expression;
    private String preferredEditor;
    private String metadataExpr;

    private DeferredRuleInputs[] implicitRuleInputBindings;

    public RuleBuilder() {
    }

    /**
     * Copies every field through the getters. This parses the expression and evaluates
     * metadataExpr if those caches were still empty, and the copy shares the source's arrays and
     * parse.
     */
    public RuleBuilder(Rule fromRule) {
      this();
      this.name = fromRule.getName();
      this.originalName = fromRule.getOriginalName();
      this.uuid = fromRule.getUuid();
      this.contentId = fromRule.getContentId();
      this.parameterName = fromRule.getParameterName();
      this.parameterType = fromRule.getParameterType();
      this.type = fromRule.getType();
      this.system = fromRule.isSystem();
      this.isLambda = fromRule.isLambda();
      this.parameterIds = fromRule.getParameterIds();
      this.parse = fromRule.getParse();
      this.value = fromRule.getValue();
      this.expression = fromRule.getExpression();
      this.preferredEditor = fromRule.getPreferredEditor();
      this.metadataExpr = fromRule.getMetadataExpr();
      this.implicitRuleInputBindings = fromRule.getDeferredRuleInputs();
    }

    /**
     * Each field must be a two-element array of key and value; other field types fail with
     * IllegalArgumentException. Unknown keys are ignored, and a repeated key overwrites the
     * earlier one. Setting names clears explicit ids, so ids are derived from the names later.
     */
    public static Rule buildFromMap(List fields, ConversionMap map) {
      RuleBuilder builder = new RuleBuilder();
      for (Object field : fields) {
        if (!(field instanceof Object[])) {
            throw new IllegalArgumentException(
                "Each field must be Object[]; found " + field.getClass().getCanonicalName() + " instead.");
        }
        Object key = ((Object[])field)[0];
        Object value = ((Object[])field)[1];

        switch (key.toString()) {
          case NAME_KEY:
            builder.setName((String) map.convert(String.class, value));
            break;
          case ORIGINAL_NAME_KEY:
            builder.setOriginalName((String) map.convert(String.class, value));
            break;
          case UUID_KEY:
            builder.setUuid((String) map.convert(String.class, value));
            break;
          case CONTENT_ID_KEY:
            builder.setContentId((Long) map.convert(Long.class, value));
            break;
          case INTERNAL_TYPE_KEY:
            builder.setType(((Integer) map.convert(Integer.class, value)).intValue());
            break;
          case PARAMETER_NAME_KEY:
            builder.setParameterName((String[]) map.convert(String[].class, value));
            break;
          case PARAMETER_TYPE_KEY:
            builder.setParameterType((Long[]) map.convert(Long[].class, value));
            break;
          case SYSTEM_KEY:
            builder.setSystem((Boolean) map.convert(Boolean.class, value));
            break;
          case LAMBDA_KEY:
            builder.setLambda((Boolean) map.convert(Boolean.class, value));
            break;
          case EXPRESSION_KEY:
            // The stored expression goes through Expression.retrieveExpression using the
            // administrator service context. If that fails, the untransformed text is kept and the
            // failure is logged only at debug level.
            String expr = (String) map.convert(String.class, value);
            CoreAccessDesign coreAccessDesign = Services.getCoreAccessDesign(ServiceContextFactory.getAdministratorServiceContext());
            try {
              expr = Expression.retrieveExpression(expr,
                  TypeTransformer.TYPE_ID_TO_TYPE_NAMESPACE_CURRENT_IF_LATEST_VERSION_MODE_ON_FOR_RULES,
                  coreAccessDesign::getRulePropertiesByUuid);
            } catch (Exception e) {
              if (LOG.isDebugEnabled()) {
                LOG.debug("Could not transform expression. Original expression set. definition=" + expr, e);
              }
            }
            builder.setExpression(expr);
            break;
          case VALUE_KEY:
            builder.setValue((Value) map.convert(Value.class, value));
            break;
          case PREFERRED_EDITOR_KEY:
            builder.setPreferredEditor((String) map.convert(String.class, value));
            break;
          case IMPLICIT_RULE_INPUT_BINDINGS_EXPR_KEY:
            builder.setMetadataExpr((String) map.convert(String.class, value));
            break;
          default:
            break;
        }
      }
      return builder.build();
    }

    /**
     * The name defaults to "" when missing; the lower-cased name becomes the name and the original
     * spelling is kept as originalName. Integer parameter types are widened to Long ids. The rule
     * is never a lambda. Constant rules take their value from a [value, type id] pair when one is
     * present.
     */
    public static Rule buildFromPublishedRule(PublishedRule pr) {
      RuleBuilder b = new RuleBuilder();
      String name = pr.getN();
      if (name == null) name = "";
      b.setOriginalName(name);
      b.setName(name.toLowerCase());
      b.setUuid(pr.getUuid());
      b.setContentId((long) pr.getRuleid());
      b.setExpression(pr.getDef());
      b.setType(pr.getType());
      // Both 0 and Integer.MIN_VALUE count as not system; any other value marks a system rule.
      b.setSystem(pr.getSys() != 0 && pr.getSys() != Integer.MIN_VALUE);
      b.setParameterName(pr.getParams());
      b.setPreferredEditor(pr.getPreferredEditor());
      b.setMetadataExpr(pr.getMetadataExpr());
      int[] paramTypesIntArray = pr.getParamstypes();
      if (paramTypesIntArray != null) {
        final int length = paramTypesIntArray.length;
        Long[] paramTypes = new Long[length];
        for (int i = 0; i < length; i++) {
          paramTypes[i] = (long) paramTypesIntArray[i];
        }
        b.setParameterType(paramTypes);
      }
      b.setLambda(false);
      if (pr.getType() == RuleType.CONSTANT.getValue()) {
        Object[] constantValueAndType = pr.getConstantValue();
        if (constantValueAndType != null) {
          Object valueObject = constantValueAndType[0];
          Number typeObject = (Number) constantValueAndType[1];
          Type type = Type.getType(typeObject);
          Value value = type.valueOf(valueObject);
          b.setValue(value);
        }
      }
      return b.build();
    }

    /**
     * The parse is built from the given tree instead of from expression text, and the uuid comes
     * from lambdaId.toString(). No setName call is made here. Null types default to VARIANT for
     * every input, so arguments are bound uncast. Names and types must be equally long, otherwise
     * Preconditions throws IllegalArgumentException.
     */
    public static Rule buildLambda(Id lambdaId, Tree lambda, String[] parameterNames, Type[] parameterTypes) {
      Preconditions.checkNotNull(lambdaId, "lambdaId must not be null");
      Rule.RuleBuilder lambdaRuleBuilder = new Rule.RuleBuilder();
      if (parameterTypes == null) {
        parameterTypes = new Type[parameterNames.length];
        for (int i = 0; i < parameterTypes.length; i++) {
          parameterTypes[i] = Type.VARIANT;
        }
      }
      Preconditions.checkArgument(parameterNames.length == parameterTypes.length);
      // If there's a change to set both the Original name and the name of a lambda
      // Check {@code Rule.getName} and {@code Rule.getOriginalName}
      return lambdaRuleBuilder.setOriginalName(lambdaId.getOriginalKey())
          .setLambda(true)
          .setUuid(lambdaId.toString())
          .setType(RuleType.FREEFORM)
          .setParameterName(parameterNames)
          .setParameterType(parameterTypes)
          .setParse(ParseFactory.create(null, lambda))
          .build();
    }

    /**
     * Set the name of the Rule to be created by this builder
     */
    public RuleBuilder setName(String name) {
      this.name = name;
      return this;
    }

    public RuleBuilder setOriginalName(String originalName) {
      this.originalName = originalName;
      return this;
    }

    /**
     * Set the uuid of the Rule to be created by this builder
     */
    public RuleBuilder setUuid(String uuid) {
      this.uuid = uuid;
      return this;
    }

    /**
     * Set the contentId of the Rule to be created by this builder
     */
    public RuleBuilder setContentId(Long contentId) {
      this.contentId = contentId;
      return this;
    }

    /**
     * Set the parameter names of the Rule to be created by this builder
     */
    public RuleBuilder setParameterName(String... parameterName) {
      this.parameterName = parameterName;
      this.parameterIds = null; // ids are rebuilt from the new names
      return this;
    }

    /**
     * Set the parameter type of the Rule to be created by this builder
     * This requires that each parameter type have it's long representation
     */
    public RuleBuilder setParameterType(Long... parameterLongType) {
      // Type.getType converts the whole Long array of type ids in one call.
      setParameterType(Type.getType(parameterLongType));
      return this;
    }

    /**
     * Set the parameter type of the Rule to be created by this builder
     */
    public RuleBuilder setParameterType(Type... parameterType) {
      this.parameterType = parameterType;
      return this;
    }

    /**
     * Set the type of the Rule to be created by this builder
     */
    public RuleBuilder setType(RuleType type) {
      this.type = type;
      return this;
    }

    /**
     * Convert the int to a RuleType and set the type of the Rule to be created by this builder
     */
    public RuleBuilder setType(int internalType) {
      // RuleType.getRuleType maps the integer code to a RuleType.
      type = RuleType.getRuleType(internalType);
      return this;
    }

    /**
     * Set whether or not the Rule to be created by this builder is a system rule
     */
    public RuleBuilder setSystem(boolean system) {
      this.system = system;
      return this;
    }

    /**
     * Set whether or not the Rule to be created by this builder is a lambda rule
     */
    public RuleBuilder setLambda(boolean isLambda) {
      this.isLambda = isLambda;
      return this;
    }

    /**
     * Set the parse to be used by the Rule created by this builder
     */
    private RuleBuilder setParse(Parse parse) {
      this.parse = parse;
      return this;
    }

    /**
     * Set the Value to be used by the Rule created by this builder
     *
     * @param value new value
     */
    public RuleBuilder setValue(Value value) {
      this.value = value;
      return this;
    }

    public RuleBuilder setPreferredEditor(String preferredEditor) {
      this.preferredEditor = preferredEditor;
      return this;
    }

    public RuleBuilder setMetadataExpr(String metadataExpr) {
      this.metadataExpr = metadataExpr;
      return this;
    }

    public RuleBuilder setExpression(String expression) {
      this.expression = expression;
      return this;
    }

    /**
     * A builder holding a parse whose tree is a LiftedTree fails with IllegalArgumentException; a
     * null parse passes.
     */
    public RuleBuilder assertNonLiftedParse() {
      boolean isLifted = this.parse != null && this.parse.getParseTree() instanceof LiftedTree;
      Preconditions.checkArgument(!isLifted, "Expected non-lifted tree");
      return this;
    }

    /**
     * Build a new Rule with the builder's properties
     */
    public Rule build() {
      // The query-rule paging-info adjustments happen inside this constructor call, not in the
      // builder.
      return new Rule(this);
    }
  }
}
