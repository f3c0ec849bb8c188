/*
 * Models a callable rule and runs it. It holds parameter names, types and ids, memoizes parses of
 * its body and async placeholder expressions, and lazily evaluates a metadata expression into
 * RuleMetadata, which governs deferred, toggled and system-only inputs, cast error messages,
 * tracing and the return type. A call goes from eval or eval0 through optional metrics and a
 * tracing span and returns a cached value if one is set; otherwise it reaches doEval, which binds
 * arguments positionally or by keyword, serially or in parallel, then evaluates the body in a
 * nested rule-input context. An AsyncValueSignal makes doEval rerun with the placeholder parse.
 */
package com.torneno.core.expr.rule;

import com.torneno.cache.CoupledElements;
import com.torneno.cache.CoupledKey;
import com.torneno.cache.CoupledValue;
import com.torneno.common.monitoring.Stopwatch;
import com.torneno.core.Constants;
import com.torneno.core.Structure;
import com.torneno.core.configuration.EvaluatorFeatureToggles;
import com.torneno.core.data.AsyncValue;
import com.torneno.core.data.ContextReference;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.AppianScriptContextTop;
import com.torneno.core.expr.CalledParameters;
import com.torneno.core.expr.CapableOfCreatingCallSiteInfo;
import com.torneno.core.expr.DefaultEvaluable;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Expression;
import com.torneno.core.expr.Expressions;
import com.torneno.core.expr.FunctionCallProductMetricService;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.MetricsTrackingState;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.Projection;
import com.torneno.core.expr.RuleEvaluableRequiresTree;
import com.torneno.core.expr.RuleParamScheduled;
import com.torneno.core.expr.Schedulable;
import com.torneno.core.expr.Schedule;
import com.torneno.core.expr.ScheduledResult;
import com.torneno.core.expr.ScheduledResults;
import com.torneno.core.expr.SplitPointConfig;
import com.torneno.core.expr.SplitPointConfigMemoizer;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.bind.RuleBindings;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.discovery.Discovery;
import com.torneno.core.expr.discovery.DiscoveryBindings;
import com.torneno.core.expr.evolution.RuleEvolutionMetadataProvider;
import com.torneno.core.expr.exceptions.AsyncValueSignal;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ParseException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.fn.info.TypenameForDisplay;
import com.torneno.core.expr.monitoring.CallSiteInfo;
import com.torneno.core.expr.portable.CoupledKeysForRule;
import com.torneno.core.expr.portable.CoupledValuesForRule;
import com.torneno.core.expr.portable.LogRecorder;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.DesignViewRuleMetadataConstants;
import com.torneno.core.expr.portable.collections.ImmutableSet;
import com.torneno.core.expr.portable.environment.DefaultExpressionEnvironment;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.portable.environment.ExpressionEnvironment;
import com.torneno.core.expr.reaction.ChainReactionTree;
import com.torneno.core.expr.reaction.ReactionTree;
import com.torneno.core.expr.reaction.SaveTree;
import com.torneno.core.expr.rule.enumsuggestion.EnumSuggestion;
import com.torneno.core.expr.rule.enumsuggestion.EnumTypeEnumSuggestion;
import com.torneno.core.expr.rule.enumsuggestion.TextListEnumSuggestion;
import com.torneno.core.expr.tracing.AllowedSailFrameworkStringTags;
import com.torneno.core.expr.tree.FunctionCall;
import com.torneno.core.expr.tree.IsVariable;
import com.torneno.core.expr.tree.Variable;
import com.torneno.core.expr.tree.visitor.RuleTraversingTreeVisitor;
import com.torneno.core.expr.tree.visitor.TreeVisitor;
import com.torneno.core.monitoring.ExpressionLoggingData;
import com.torneno.core.monitoring.ExpressionType;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.core.structure.StructureValue;
import com.torneno.core.type.TypeCastException;
import com.torneno.core.util.PortableArrayUtils;
import com.torneno.core.util.PortablePreconditions;
import com.torneno.debugger.action.DebuggerAllowedActions;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;
import com.google.common.base.Enums;
import com.google.common.collect.Sets;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Rule extends RuleProperties implements Serializable, RuleEvaluableRequiresTree, CapableOfCreatingCallSiteInfo, CoupledValue {

  static final long serialVersionUID = 5;
  private static final Logger LOG = LoggerFactory.getLogger(Rule.class);
  /**
   * Integer values of the rule types that have a freeform body. It is private and is used only to
   * fill ALL in the static block below.
   */
  private static final Set<Integer> FREEFORM_ALL = new HashSet<>();
  // All rule types, including constants
  public static final Set<Integer> ALL = new HashSet<>();

  private static final String PAGING_INFO_NAME = "pagingInfo";
  /**
   * Rule-input id appended to a query rule's parameter ids by the constructor when the builder
   * supplied an id array without a paging-info input.
   */
  private static final Id PAGING_INFO_ID = new Id(Domain.RI, PAGING_INFO_NAME);
  // Just needs to be defined once.
  private static final Variable PAGING_INFO = new Variable(
    new TokenText(null, PAGING_INFO_NAME),
    PAGING_INFO_ID,
    (Rule) null,
    (AnnotationList) null
  );

  /**
   * Keys looked up in the dictionary that the metadata expression evaluates to; initRuleMetadata
   * and its helpers treat a missing key or a null value as unset.
   */
  private static final String DEFERRED_RULE_INPUTS_KEY = "deferredRuleInputs";
  private static final String RETURN_TYPE_KEY = "returnType";
  private static final String RULE_INPUTS_ENUM_SUGGESTIONS_KEY = "ruleInputEnumSuggestions";
  private static final String CONDITIONAL_BODY_EVAL_KEY = "conditionalBodyEvaluation";
  private static final String PARAMETER_ORDERING_KEY = "parameterOrdering";
  private static final String SYSTEM_ONLY_KEY = "systemOnly";
  private static final String TRACE_LEVEL_KEY = "traceLevel";
  private static final String FEATURE_TOGGLED_RULE_INPUTS_KEY = "featureToggledRuleInputs";
  private static final String RULE_INPUT_CAST_ERROR_OVERRIDE_KEY = "ruleInputCastErrorOverrides";
  private static final String DESIGN_VIEW_METADATA_KEY = "designViewMetadata";
  private static final String SUPPORTED_EVALUATION_ENVIRONMENT_TYPES_KEY = "supportedEvaluationEnvironmentTypes";
  private static final String SYSTEM_ONLY_INPUTS_KEY = "systemOnlyInputs";

  static {
    // FREEFORM_ALL must be filled before ALL.addAll copies it, so ALL ends up holding the constant
    // type plus every freeform type listed here.
    FREEFORM_ALL.add(Integer.valueOf(RuleType.FREEFORM.getValue()));
    FREEFORM_ALL.add(Integer.valueOf(RuleType.QUERY_RULE.getValue()));
    FREEFORM_ALL.add(Integer.valueOf(RuleType.DECISION.getValue()));
    FREEFORM_ALL.add(Integer.valueOf(RuleType.OUTBOUND_INTEGRATION.getValue()));
    FREEFORM_ALL.add(Integer.valueOf(RuleType.INTERFACE.getValue()));

    ALL.add(Integer.valueOf(RuleType.CONSTANT.getValue()));

    ALL.addAll(FREEFORM_ALL);
  }

  /**
   * Together with the name, it decides equals, hashCode and isKeyedBy; for lambdas it is the
   * lambda name, and the builder's autoCreateUuid can generate it.
   */
  private final String uuid;
  private final Long contentId;
  /**
   * Names used to match keywords and to derive ids; for a query rule that lacks a paging-info
   * name, the lower-cased one is appended by the constructor.
   */
  private final String[] parameterNames;
  /**
   * Names as written; they default to parameterNames when the builder gives none, and they get the
   * paging-info name in its written case whenever parameterNames gets the lower-cased one.
   */
  private final String[] originalParameterNames;
  private final Type[] parameterTypes;
  private final String functionCategory;
  /**
   * Built lazily by initRuleMetadata from metadataExpr unless the builder supplied it; it is
   * transient, so after Java deserialization it is rebuilt from metadataExpr on first use.
   */
  private transient RuleMetadata ruleMetadata;
  private final Expression metadataExpr;
  private final Expression asyncPlaceholderExpr;
  private String parentUuid;

  /**
   * Not final: when it is null, getParameterIds derives the ids from parameterNames on the first
   * call and stores them here.
   */
  private Id[] parameterIds;
  /**
   * Each reference holds the first parse built for its expression; getMemoizedExpression keeps an
   * existing entry and builds only when the reference is empty, and clearParse resets only the
   * body memo.
   */
  private final AtomicReference<MemoizedRuleParse> memoizedRuleExpression = new AtomicReference<>();
  private final AtomicReference<MemoizedRuleParse> memoizedAsyncPlaceholderExpression = new AtomicReference<>();
  /**
   * Transient; it is LAMBDA for lambdas and is otherwise set through setLoadedFrom, and
   * getLoadedFrom reports UNSET while it is null.
   */
  private transient RuleLoadedFrom loadedFrom;

  /**
   * When non-null, evalAndCache and analyze return this instead of evaluating; evalAndCache stores
   * a result here once the body parse turns out to be a literal.
   */
  private Value value;
  private final Expression ruleExpression;

  /**
   * Volatile, so a version set by one thread is visible to readers on other threads; this class
   * only stores and returns it.
   */
  private volatile long latestCacheVersion = 0L;

  /**
   * Copies the builder state, seeding the body memo with a supplied parse and, for query rules,
   * appending a paging-info input. It writes builder.originalParameterNames when that is null, so
   * construction also changes the builder.
   */
  protected Rule(AbstractRuleBuilder builder) {
    super(builder.name, builder.originalName, builder.system, builder.isLambda, builder.type, inferDomain(builder.isLambda, builder.uuid));

    uuid = builder.uuid;
    contentId = builder.contentId;

    if (builder.parse != null) {
      memoizedRuleExpression.set(new MemoizedRuleParse(builder.parse));
    }

    value = builder.value;
    ruleExpression = builder.ruleExpression;
    metadataExpr = builder.metadataExpr;
    asyncPlaceholderExpr = builder.asyncPlaceholderExpr;
    ruleMetadata = builder.ruleMetadata;
    parentUuid = builder.parentUuid;
    functionCategory = builder.functionCategory;
    if (builder.isLambda) {
      loadedFrom = RuleLoadedFrom.LAMBDA;
    }

    if (builder.originalParameterNames == null) {
      builder.originalParameterNames = builder.parameterNames;
    }

    // Query rules must end up with a paging-info input. Example: names [a, b] and types [T1, T2]
    // become [a, b, paginginfo] and [T1, T2, paging-info type], and the original names get
    // pagingInfo in its written case. When a paging-info name is already present anywhere in the
    // list, in any case, all arrays are kept as given.
    if (RuleType.QUERY_RULE.equals(builder.type)) {
      final int pagingInfoIndex = pagingInfoIndex(builder.parameterNames);
      if (pagingInfoIndex == -1) {
        if (builder.parameterNames == null || builder.parameterNames.length == 0) {
          parameterNames = new String[] { PAGING_INFO_NAME.toLowerCase() };
          originalParameterNames = new String[] { PAGING_INFO_NAME };
        } else {
          parameterNames = PortableArrayUtils.appendElementInto(builder.parameterNames, PAGING_INFO_NAME.toLowerCase(), new String[builder.parameterNames.length + 1]);
          // builder.originalParameterNames cannot be null here, because it was defaulted to
          // parameterNames above whenever it was missing.
          originalParameterNames = PortableArrayUtils.appendElementInto(builder.originalParameterNames, PAGING_INFO_NAME, new String[builder.originalParameterNames.length + 1]);
        }
        final Type type = Type.getType(Constants.PAGING_INFO_QNAME);
        if (builder.parameterTypes == null || builder.parameterTypes.length == 0) {
          parameterTypes = new Type[] { type };
        } else {
          parameterTypes = PortableArrayUtils.appendElementInto(builder.parameterTypes, type, new Type[builder.parameterTypes.length + 1]);
        }
        // Ids are appended only when the builder supplied an id array. When it supplied null,
        // parameterIds stays null, and getParameterIds later derives the paging-info id from the
        // extended names.
        if (builder.parameterIds != null) {
          if (builder.parameterIds.length == 0) {
            parameterIds = new Id[] { PAGING_INFO_ID };
          } else {
            parameterIds = PortableArrayUtils.appendElementInto(builder.parameterIds, PAGING_INFO_ID, new Id[builder.parameterIds.length + 1]);
          }
        } else {
          parameterIds = builder.parameterIds;
        }
      } else {
        parameterNames = builder.parameterNames;
        originalParameterNames = builder.originalParameterNames;
        parameterTypes = builder.parameterTypes;
        parameterIds = builder.parameterIds;
      }
    } else {
      parameterNames = builder.parameterNames;
      originalParameterNames = builder.originalParameterNames;
      parameterTypes = builder.parameterTypes;
      parameterIds = builder.parameterIds;
    }
  }

  /**
   * Lambdas get no domain; for other rules, Id infers the domain from the uuid.
   */
  private static Domain inferDomain(boolean isLambda, String uuid) {
    if (isLambda) {
      return null;
    }
    return Id.inferDomainFromUuid(uuid);
  }

  /**
   * Returns the index of the first name equal to the paging-info name, ignoring case, or -1 for a
   * null array or no match; for example, [x, PAGINGINFO] gives 1.
   */
  private static int pagingInfoIndex(String[] parameterName) {
    if (parameterName == null) {
      return -1;
    }

    final int length = parameterName.length;
    for (int i = 0; i < length; i++) {
      if (PAGING_INFO_NAME.equalsIgnoreCase(parameterName[i])) {
        return i;
      }
    }
    return -1;
  }

  /**
   * The checks run in order, so a system lambda reports LAMBDA and a system query rule reports
   * SYSTEM_RULE; only non-system query, decision and integration rules report HIDE_INTERNALS_RULE.
   */
  @Override
  public ReevaluationMetrics.Kind getMetricsKind() {
    if (isLambda()) {
      return ReevaluationMetrics.Kind.LAMBDA;
    } else if (isSystem()) {
      return ReevaluationMetrics.Kind.SYSTEM_RULE;
    } else if (getType() == RuleType.QUERY_RULE || getType() == RuleType.DECISION || getType() == RuleType.OUTBOUND_INTEGRATION) {
      return ReevaluationMetrics.Kind.HIDE_INTERNALS_RULE;
    } else {
      return ReevaluationMetrics.Kind.RULE;
    }
  }

  public Value getValue() {
    return value;
  }

  public void setValue(Value value) {
    this.value = value;
  }

  public Expression getRuleExpression() {
    // Rules of a non-freeform type return the stored expression even when it is null, while
    // freeform rules and rules with no type get Expression.EMPTY in place of a null expression.
    // The two getters below follow the same rule.
    if ((getType() != null && !getType().isFreeform()) || !Expression.isNull(ruleExpression)) {
      return ruleExpression;
    }
    return Expression.EMPTY;
  }

  public Expression getMetadataExpr() {
    if ((getType() != null && !getType().isFreeform()) || !Expression.isNull(metadataExpr)) {
      return metadataExpr;
    }
    return Expression.EMPTY;
  }

  public Expression getAsyncPlaceholderExpr() {
    if ((getType() != null && !getType().isFreeform()) || !Expression.isNull(asyncPlaceholderExpr)) {
      return asyncPlaceholderExpr;
    }
    return Expression.EMPTY;
  }

  /**
   * @return Rules that opt into accepting implicit rule inputs
   *
   * @see RuleMetadata.DeferredRuleInputs
   */
  private RuleMetadata.DeferredRuleInputs[] getDeferredRuleInputs() {
    return getRuleMetadata().getDeferredRuleInputs();
  }

  /**
   * @return Rules that opt into accepting implicit rule inputs
   *
   * @see RuleMetadata.DeferredRuleInputs
   */
  public Map<String, Set<Id>> getDeferredBindingsIds() {
    // Each slot of the deferred array belongs to one parameter and is null when that parameter
    // declares no bindings. Nulls are dropped, and the remaining slots map the parameter's key to
    // the ids it binds; Collectors.toMap throws if a key repeats.
    return Arrays.stream(getDeferredRuleInputs())
        .filter(Objects::nonNull)
        .collect(Collectors.toMap(
            deferredRuleInputs -> deferredRuleInputs.getName().getKey(),
            deferredRuleInputs -> deferredRuleInputs.getBindings().keySet()
        ));
  }

  /**
   * @return Whether or not there's a rule input providing conditional evaluation
   *
   * @see RuleMetadata#evalBodyWhenKeyword
   */
  private boolean supportsConditionalEval() {
    return getRuleMetadata().supportsConditionalEval();
  }

  /**
   * @return The rule input for conditional evaluation if this rule supports it.
   *
   * @see RuleMetadata#evalBodyWhenKeyword
   */
  private String getEvalBodyWhenKeyword() {
    return getRuleMetadata().getEvalBodyWhenKeyword();
  }

  /**
   * @return Rule inputs of the underlying rule in declared order in a!queryRule or a!dataStoreEntityType.
   *
   * @see RuleMetadata#parameterOrdering
   */
  public String[] getParameterOrdering() {
    return getRuleMetadata().getParameterOrdering();
  }

  /**
   * @return {@code true} this rule is system-only.
   *
   * @see RuleMetadata#systemOnly
   */
  @Override
  public boolean isSystemOnly() {
    return getRuleMetadata().isSystemOnly();
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return getRuleMetadata().getSupportedEvaluationEnvironmentTypes();
  }

  public boolean isSubstituted() {
    return false;
  }

  /**
   * Returns null when the key is absent or holds a null runtime value, and throws
   * IllegalArgumentException when the value is not a DesignViewRuleMetadata; otherwise the value
   * passes through unchanged.
   */
  Value getDesignViewMetadata(Dictionary metadata) {
    if (metadata.get(DESIGN_VIEW_METADATA_KEY) == null) {
      return null;
    }
    Value value = metadata.get(DESIGN_VIEW_METADATA_KEY).getRuntimeValue();
    if (value.isNull()) {
      return null;
    }
    if (!DesignViewRuleMetadataConstants.QNAME.equals(value.getType().getQName())) {
      throw new IllegalArgumentException(
          String.format("The value of the %s key must be of type %s. Received: %s", DESIGN_VIEW_METADATA_KEY,
              "DesignViewRuleMetadata", value.getType().getTypeName()));
    }
    return value;
  }

  /**
   * Every metadata getter goes through here, so the metadata expression is evaluated on the first
   * such call rather than at construction.
   */
  private RuleMetadata getRuleMetadata() {
    initRuleMetadata();
    return ruleMetadata;
  }

  private void initRuleMetadata() {
    // Once set, either by an earlier call or by the builder, the metadata is reused as is.
    if (ruleMetadata != null) {
      return;
    }
    RuleMetadata.RuleMetadataBuilder ruleMetadataBuilder = new RuleMetadata.RuleMetadataBuilder();
    // Without a metadata expression, the builder's default values are used unchanged.
    if (!Expression.isNullOrEmpty(metadataExpr)) {
      // The metadata is evaluated in a fresh top-level context on an eval path marked as inside a
      // system rule, and the result must cast to a dictionary.
      final AppianScriptContext context = AppianScriptContextBuilder.init().buildTop();
      final EvalPath evalPath = EvalPath.init().insideSystemRule(true);
      Dictionary metadata = Expressions.eval(context, evalPath, metadataExpr, Type.DICTIONARY).getValue();
      // These helpers match names against getParameterNames and getParameterIds, which the
      // constructor has already filled, so the arrays they return line up with the parameters.
      ruleMetadataBuilder.setDeferredRuleInputs(getDeferredRuleInputs(metadata));
      ruleMetadataBuilder.setReturnType(getReturnType(metadata));
      ruleMetadataBuilder.setConditionalBodyEvaluation((Dictionary) metadata.getValue(CONDITIONAL_BODY_EVAL_KEY).getValue());
      ruleMetadataBuilder.setParameterOrdering((String[]) metadata.getValue(PARAMETER_ORDERING_KEY).getValue());
      // Only a value equal to Value.TRUE marks the rule system-only; null or any other value
      // leaves it off.
      ruleMetadataBuilder.setSystemOnly(Value.TRUE.equals(metadata.getValue(SYSTEM_ONLY_KEY)));
      String rawTraceLevel = (String) metadata.getValue(TRACE_LEVEL_KEY).getValue();
      // A missing or unknown trace level falls back to OFF.
      TraceLevel traceLevel = rawTraceLevel == null ? TraceLevel.OFF : Enums.getIfPresent(TraceLevel.class, rawTraceLevel).or(TraceLevel.OFF);
      ruleMetadataBuilder.setTraceLevel(traceLevel);
      ruleMetadataBuilder.setFeatureToggledRuleInputs(getFeatureToggledRuleInputs(metadata));
      ruleMetadataBuilder.setRuleInputEnumSuggestions(getRuleInputEnumSuggestions(metadata));
      ruleMetadataBuilder.setRuleInputCastErrorOverrides(getRuleInputCastErrorOverrides(metadata));
      ruleMetadataBuilder.setDesignViewMetadata(getDesignViewMetadata(metadata));
      ruleMetadataBuilder.setSystemOnlyParameters(getSystemOnlyParameters(metadata));

      String[] supportedEvaluationEnvironmentTypesStrs = (String[]) metadata.getValue(SUPPORTED_EVALUATION_ENVIRONMENT_TYPES_KEY).getValue();
      // Defaults to LOW_CODE_PLATFORM alone. When the key lists names, unknown ones are dropped:
      // [LOW_CODE_PLATFORM, foo] yields {LOW_CODE_PLATFORM}, and a list holding only unknown names
      // yields an empty set.
      Set<EvaluationEnvironmentType> supportedEvaluationEnvironmentTypesSet = Sets.immutableEnumSet(EnumSet.of(EvaluationEnvironmentType.LOW_CODE_PLATFORM));

      if (supportedEvaluationEnvironmentTypesStrs != null) {
        supportedEvaluationEnvironmentTypesSet = Arrays.stream(supportedEvaluationEnvironmentTypesStrs)
            .map(env -> {
              com.google.common.base.Optional<EvaluationEnvironmentType> environmentType = Enums.getIfPresent(EvaluationEnvironmentType.class, env);
              return environmentType.orNull();
            })
            .filter(Objects::nonNull)
            .collect(Collectors.toCollection(() -> EnumSet.noneOf(EvaluationEnvironmentType.class)));
      }
      ruleMetadataBuilder.setSupportedEvaluationEnvironmentTypes(supportedEvaluationEnvironmentTypesSet);
    }

    // Reached with or without a metadata expression, so ruleMetadata is non-null after every call.
    ruleMetadata = ruleMetadataBuilder.createRuleMetadata();
  }

  /**
   * Returns the set of Ids that are system-only inputs. The set is empty when the rule does not define a system only parameter.
   *
   * @param metadata the rule metadata
   * @return the set of ids that are system-only inputs.
   */
  private Set<Id> getSystemOnlyParameters(Dictionary metadata) {
    // Names are matched to parameters ignoring case, and a name that matches no parameter adds
    // nothing. Example: systemOnlyInputs [Secret] with parameters [a, secret] yields the id of
    // secret. If the name and id arrays differ in length, the result is an empty set.
    Value systemOnlyInputs = metadata.get(SYSTEM_ONLY_INPUTS_KEY);
    if (Value.isNull(systemOnlyInputs) || Value.isEmptyList(systemOnlyInputs)) {
      return Collections.emptySet();
    }
    String[] parameterNames = getParameterNames();
    Id[] parameterIds = getParameterIds();
    if (parameterNames == null || parameterIds == null || parameterNames.length != parameterIds.length) {
      return Collections.emptySet();
    }
    String[] systemOnlyInputNames = Type.LIST_OF_STRING.castStorage(systemOnlyInputs, DefaultSession.getDefaultSession());
    Set<Id> systemOnlyParams = new HashSet<>();
    for (String systemOnlyInputName : systemOnlyInputNames) {
      for (int i = 0; i < parameterNames.length; i++) {
        if (systemOnlyInputName.equalsIgnoreCase(parameterNames[i])) {
          systemOnlyParams.add(parameterIds[i]);
        }
      }
    }
    return ImmutableSet.ofCollection(systemOnlyParams);
  }

  /**
   * Returns the rule output type, as specified by the returnType entry in the rule's expression metadata. If the rule
   * output type was not specified, the return will be {@code null}.
   */
  private Type getReturnType(Dictionary metadata) {
    // The stored value is cast straight to Type, so the key must hold a type value when present.
    Value returnTypeValue = metadata.get(RETURN_TYPE_KEY);
    if (Value.isNull(returnTypeValue)) {
      return null;
    }
    return (Type) returnTypeValue.getValue();
  }

  /**
   * Builds an array aligned with getParameterIds: slot i holds the bindings of parameter i when
   * the metadata names that parameter, ignoring case, and stays null otherwise. Metadata names
   * that match no parameter are dropped, and a null entry value means the input binds nothing.
   */
  private RuleMetadata.DeferredRuleInputs[] getDeferredRuleInputs(Dictionary metadata) {
    // Short-circuit when there's no deferred rule inputs
    Value deferredRuleInputsValue = metadata.get(DEFERRED_RULE_INPUTS_KEY);
    if (Value.isNull(deferredRuleInputsValue)) {
      return new RuleMetadata.DeferredRuleInputs[0];
    }
    Dictionary ruleBindings = (Dictionary) deferredRuleInputsValue.getValue();
    String[] parameterNames = getParameterNames();
    Id[] parameterIds = getParameterIds();

    RuleMetadata.DeferredRuleInputs[] ruleBindingsResult = new RuleMetadata.DeferredRuleInputs[parameterIds.length];

    for (Map.Entry<String, Variant> entry : ruleBindings.entrySet()) {
      String riName = entry.getKey().toLowerCase();
      final Variant entryValue = entry.getValue();
      final Dictionary riBindings;
      if (Value.isNull(entryValue)) {
        riBindings = Dictionary.empty().getValue();
      } else {
        riBindings = (Dictionary) entryValue.getValue();
      }
      Map<Id, Type> ruleInputBindings0 = getDeclaredRuleInputBindings(riBindings);
      // Linear search for the rule input with this name, ignoring case.
      for (int i = 0, length = parameterNames.length; i < length; i++) {
        if (riName.equals(parameterNames[i].toLowerCase())) {
          ruleBindingsResult[i] = new RuleMetadata.DeferredRuleInputs(parameterIds[i], ruleInputBindings0);
          break;
        }
      }
    }

    return ruleBindingsResult;
  }

  /**
   * Keys are lower-cased into rule-input ids without checking that they name a declared parameter.
   * A type value yields suggestions from that type, a list of text yields those strings, and
   * anything else throws InvalidRuleInputEnumSuggestionException.
   */
  Map<Id, EnumSuggestion> getRuleInputEnumSuggestions(Dictionary metadata) {
    //Short-circuiting the process when the rule metadata has no key mapping updating rule inputs to enum suggestions
    Value ruleInputToEnumSuggestionsMetadata = metadata.get(RULE_INPUTS_ENUM_SUGGESTIONS_KEY);
    Map<Id, EnumSuggestion> ruleInputEnumSuggestions = new HashMap<>();
    if (Value.isNull(ruleInputToEnumSuggestionsMetadata) || Value.isEmptyList(ruleInputToEnumSuggestionsMetadata)) {
      return ruleInputEnumSuggestions;
    }


    Dictionary ruleInputEnumToSuggestionsDict = (Dictionary) ruleInputToEnumSuggestionsMetadata.getValue();
    for (Map.Entry<String, Variant> entry : ruleInputEnumToSuggestionsDict.entrySet()) {
      Variant enumRuleInputVariant = entry.getValue();
      EnumSuggestion enumSuggestion;
      Type type = enumRuleInputVariant.getType();
      if (Type.TYPE.equals(type)) {
        enumSuggestion = new EnumTypeEnumSuggestion((Type) enumRuleInputVariant.getValue());
      } else if (Type.LIST_OF_STRING.equals(type)) {
        enumSuggestion = new TextListEnumSuggestion(Arrays.asList((String[]) enumRuleInputVariant.getValue()));
      } else {
        throw new InvalidRuleInputEnumSuggestionException("Cannot create EnumSuggestion ruleInput for type: " + type);
      }
      String ruleInputName = entry.getKey().toLowerCase();
      ruleInputEnumSuggestions.put(new Id(Domain.RI, ruleInputName), enumSuggestion);
    }
    return ruleInputEnumSuggestions;
  }

  /**
   * Maps each matched parameter id to its toggle names. A null or empty entry gives an empty list,
   * a list gives its elements and a single text gives one element; for example, {myInput: flagA}
   * maps the id of myInput to [flagA]. Names that match no parameter are dropped.
   */
  Map<Id, List<String>> getFeatureToggledRuleInputs(Dictionary metadata) {
    Value featureToggledInputsMetadata = metadata.get(FEATURE_TOGGLED_RULE_INPUTS_KEY);
    Map<Id, List<String>> featureToggledRuleInputs = new HashMap<>();
    // Short-circuit when there's no feature-toggled rule inputs
    if (Value.isNull(featureToggledInputsMetadata) || Value.isEmptyList(featureToggledInputsMetadata)) {
      return featureToggledRuleInputs;
    }
    Dictionary featureToggledRuleInputsDict = (Dictionary) featureToggledInputsMetadata.getValue();
    Id[] parameterIds = getParameterIds();

    for (Map.Entry<String, Variant> entry : featureToggledRuleInputsDict.entrySet()) {
      String ruleInputName = entry.getKey();

      final Variant entryValue = entry.getValue();
      final String[] toggleArray;
      if (Value.isNull(entryValue) || Value.isEmptyList(entryValue)) {
        toggleArray = new String[0];
      } else if (entryValue.getType().isListType()) {
        toggleArray = (String[]) entryValue.getValue();
      } else {
        toggleArray = new String[] { (String) entryValue.getValue() };
      }
      List<String> toggleList = Arrays.asList(toggleArray);

      // This loop reads the parameterNames field directly, which is the same array that
      // getParameterNames returns.
      for (int i = 0; i < parameterNames.length; i++) {
        if (ruleInputName.equalsIgnoreCase(parameterNames[i])) {
          featureToggledRuleInputs.put(parameterIds[i], toggleList);
          break;
        }
      }
    }
    return featureToggledRuleInputs;
  }

  /**
   * As in getDeferredRuleInputs, the result is aligned with the parameter ids and holds null for
   * parameters without an override. Every entry must hold a parse tree; otherwise an
   * ExpressionRuntimeException names the input.
   */
  RuleMetadata.RuleInputCastErrorOverride[] getRuleInputCastErrorOverrides(Dictionary metadata) {
    // Short-circuit when there's no cast error overrides
    Value ruleInputCastOverridesValue = metadata.get(RULE_INPUT_CAST_ERROR_OVERRIDE_KEY);
    if (Value.isNull(ruleInputCastOverridesValue) || Value.isEmptyList(ruleInputCastOverridesValue)) {
      return new RuleMetadata.RuleInputCastErrorOverride[0];
    }
    Dictionary castOverridesDictionary = (Dictionary) ruleInputCastOverridesValue.getValue();
    String[] parameterNames = getParameterNames();
    Id[] parameterIds = getParameterIds();

    RuleMetadata.RuleInputCastErrorOverride[] castErrorOverridesResult = new RuleMetadata.RuleInputCastErrorOverride[parameterIds.length];

    for (Map.Entry<String, Variant> entry : castOverridesDictionary.entrySet()) {
      String riName = entry.getKey().toLowerCase();
      final Variant entryValue = entry.getValue();
      if (!Type.PARSE_TREE.equals(entryValue.getRuntimeValue().getType())) {
        throw new ExpressionRuntimeException(
            String.format("Unexpected value for cast error override of %s rule input. Must be a call to a!ruleInputCastErrorMessage.", riName)
        );
      }
      Tree errorMessageTree = (Tree)entryValue.getValue();
      // Linear search for the rule input with this name, ignoring case.
      for (int i = 0, length = parameterNames.length; i < length; i++) {
        if (riName.equals(parameterNames[i].toLowerCase())) {
          castErrorOverridesResult[i] = new RuleMetadata.RuleInputCastErrorOverride(parameterIds[i], errorMessageTree);
          break;
        }
      }
    }
    return castErrorOverridesResult;
  }

  /**
   * Turns each binding entry into an id built from its key, paired with the declared type stored
   * in its runtime value; the returned map is unmodifiable.
   */
  private Map<Id, Type> getDeclaredRuleInputBindings(Dictionary riBindings) {
    Map<Id, Type> builder = new HashMap<>();

    for (Map.Entry<String, Variant> innerEntry : riBindings.entrySet()) {
      String bindingId = innerEntry.getKey();
      // The runtime value of each binding is its declared type.
      Type bindingType = (Type) innerEntry.getValue().getRuntimeValue().getValue();
      builder.put(new Id(bindingId), bindingType);
    }
    return Collections.unmodifiableMap(builder);
  }

  @Override
  public List<String> getEnumSuggestionsForRuleInput(String ruleInputName) {
    // The name is lower-cased into a rule-input id, matching how getRuleInputEnumSuggestions
    // stored its keys; an unknown input gives an empty list.
    EnumSuggestion enumSuggestion = getRuleMetadata().getRuleInputEnumSuggestions().get(new Id(Domain.RI, ruleInputName.toLowerCase()));
    return enumSuggestion == null ? Collections.emptyList() : enumSuggestion.getSuggestions();
  }

  /**
   * In a context where this rule runs, some of its inputs may have expressions
   * defining additional bindings of the context. For [inputName], returns
   * the set of ids from those expressions.
   *
   * @param inputName Name of the rule input
   * @return the bindings
   */
  public Set<Id> getImplicitBindingsForInput(String inputName) {
    return getRuleMetadata().getImplicitBindingsForInput(inputName);
  }

  /**
   * In a context where this rule runs, some of its inputs may have expressions
   * defining additional bindings of the context. For rule input at [inputPosition],
   * returns the set of ids from those expressions.
   *
   * @param inputPosition position of the rule input
   * @return the bindings
   */
  public Set<Id> getImplicitBindingsForInput(int inputPosition) {
    return getRuleMetadata().getImplicitBindingsForInput(inputPosition);
  }

  /**
   * Returns whether the rule has rule inputs that define implicit bindings (e.g. a!forEach(), a!dataField())
   */
  public boolean hasImplicitBindings() {
    // The array has one slot per parameter whenever the deferred key is present, so this is true
    // for any rule with parameters that declares the key, even if no slot was filled.
    return getDeferredRuleInputs().length > 0;
  }

  /**
   * Returns whether the rule has some rule inputs that are feature-toggled
   */
  public boolean hasFeatureToggledRuleInputs() {
    return !getRuleMetadata().getFeatureToggledRuleInputs().isEmpty();
  }

  /**
   * Returns whether the rule input with given name is by default enabled (is not feature-toggled or can be enabled)
   * @param ruleInputName case-insensitive rule input name
   */
  public boolean isInputEnabled(String ruleInputName) {
    return isInputEnabled(new Id(Domain.RI, ruleInputName));
  }

  /**
   * Returns whether the rule input with given id is by default enabled (is not feature-toggled or can be enabled)
   * @param ruleInput rule input id
   */
  public boolean isInputEnabled(Id ruleInput) {
    return isInputEnabled(ruleInput, EvaluationEnvironment.getEvaluatorFeatureTogglesProvider().getFeatureToggles(), Optional.empty(), Optional.empty());
  }

  /**
   * True when the input lists at least one toggle name; the toggles' current state is not
   * consulted.
   */
  public boolean isInputToggleable(Id ruleInput) {
    final Map<Id, List<String>> featureToggledRuleInputs = getRuleMetadata().getFeatureToggledRuleInputs();
    final List<String> fts = featureToggledRuleInputs.get(ruleInput);
    return fts != null && fts.size() != 0;
  }

  /**
   * Returns whether the rule input with given name is by default enabled (is not feature-toggled or can be enabled)
   * @param ruleInputName case-insensitive rule input name
   */
  boolean isInputEnabled(String ruleInputName, EvaluatorFeatureToggles featureToggles) {
    return isInputEnabled(new Id(Domain.RI, ruleInputName), featureToggles, Optional.empty(), Optional.empty());
  }

  /**
   * Returns whether the rule input with given id is by default enabled.
   * @param ruleInput rule input id
   * @param featureToggles flags controlling availability of unreleased Appian Features.
   * @param context AppianScriptContext instance for retrieving the current execution user, logged-in user, recipient, etc.
   * @param evalPath EvalPath descriptor representing current execution progress of the Appian expression.
   */
  boolean isInputEnabled(Id ruleInput, EvaluatorFeatureToggles featureToggles, Optional<AppianScriptContext> context, Optional<EvalPath> evalPath) {
    // System-only inputs are checked first: they are enabled only when an eval path is given and
    // it is inside a system rule, whatever the toggles say. Other inputs are disabled when no
    // toggles are available and enabled when they list no toggle.
    if (isSystemOnlyRuleInput(ruleInput)) {
      return evalPath.isPresent() && evalPath.get().isInsideSysRule();
    }

    if (featureToggles == null) {
      return false;
    }

    final Map<Id, List<String>> featureToggledRuleInputs = getRuleMetadata().getFeatureToggledRuleInputs();

    final List<String> fts = featureToggledRuleInputs.get(ruleInput);
    if (fts == null || fts.size() == 0) {
      return true;
    }

    boolean effectiveFeatureToggleState = false;
    // Evaluated from the end of the list; each toggle falls back to the state computed from the toggles after it.
    for (int x = fts.size() - 1 ; x >= 0 ; x--) {
      effectiveFeatureToggleState = featureToggles.getBooleanFromModernClientWithFallback(fts.get(x), context, effectiveFeatureToggleState);
    }

    // Trace for toggles [A, B]: the state starts false, B is read with fallback false, then A is
    // read with B's result as its fallback, and A's result is what gets returned.
    return effectiveFeatureToggleState;
  }

  private boolean isSystemOnlyRuleInput(Id ruleInput) {
    final Set<Id> systemOnlyParameters = getRuleMetadata().getSystemOnlyParameters();
    return systemOnlyParameters != null && systemOnlyParameters.contains(ruleInput);
  }

  /**
   * Evaluate the expression that serves as this rule's body
   * @param evalPath the evalPath descriptor reflecting current execution progress
   * @param keywords the keywords of the parameters
   * @param body the parameter values
   * @param context the AppianScriptContext
   * @return result of the evaluation
   */
  @Override
  public Value eval0(EvalPath evalPath, String[] keywords, Value[] body, AppianScriptContext context) throws ScriptException {
    // The arguments here are already values, so the call skips evalWithMetrics and goes straight
    // to the tracing step, with no call-site tree.
    return eval(evalPath, (Tree) null, context, keywords, (Object[]) body);
  }

  public Parse getRuleExpressionParse() {
    return getRuleExpressionParse(null);
  }

  /**
   * The environment matters only for the first build; once the parse is memoized, later calls
   * return it whatever environment they pass. Constants yield a null parse.
   */
  public Parse getRuleExpressionParse(ExpressionEnvironment expressionEnvironment) {
    return getMemoizedExpression(expressionEnvironment, ruleExpression, memoizedRuleExpression).getParse();
  }

  /**
   * Throws AsyncValueSignal when the rule has no placeholder expression, which passes the async
   * value up to the calling rule; otherwise it returns the memoized placeholder parse.
   */
  public Parse getAsyncPlaceholderExprParse(ExpressionEnvironment expressionEnvironment, final String ruleName)
      throws ExpressionRuntimeException {
    try {
      if (Expression.isNullOrEmpty(asyncPlaceholderExpr)) {
        LOG.debug("No async placeholder expression found for {}. The async value will be handled by a parent rule.", ruleName);
        throw new AsyncValueSignal();
      } else {
        return getMemoizedExpression(expressionEnvironment, asyncPlaceholderExpr, memoizedAsyncPlaceholderExpression).getParse();
      }
    } catch (ExpressionRuntimeException e) {
      LOG.debug("Failed to parse the async placeholder expression for the following Rule: {}", ruleName);
      throw e;
    }
  }

  MemoizedRuleParse getMemoizedExpression(
    final ExpressionEnvironment expressionEnvironment,
    final Expression expression,
    final AtomicReference<MemoizedRuleParse> memoizedExpression
  ) {
    // accumulateAndGet may apply the function more than once under contention, so buildParse can
    // run repeatedly, but an entry that is already stored is returned unchanged. A null parse is
    // wrapped too, so constants are not parsed again.
    return memoizedExpression.accumulateAndGet(null, (previous, ignored) -> {
      if (previous != null) {
        return previous;
      }

      return new MemoizedRuleParse(buildParse(expressionEnvironment, expression));
    });
  }

  /**
   * Don't call this, call {@link #getRuleExpressionParse(ExpressionEnvironment)} instead.
   */
  private Parse buildParse(ExpressionEnvironment expressionEnvironment, Expression expression) {
    if (getType() == RuleType.CONSTANT) {
      return null;
    }

    final ExpressionEnvironment exprEnv;
    if (expressionEnvironment != null) {
      exprEnv = expressionEnvironment;
    } else {
      exprEnv = new DefaultExpressionEnvironment();
    }

    // The stored expression is wrapped in parentheses before parsing, so a + b becomes (a + b); a
    // null expression or empty evaluable text parses the empty string instead.
    String wrappedExpressionAsString = "";
    if (!Expression.isNull(expression)) {
      String rawEvaluableExpressionAsString = expression.getEvaluableExpression(exprEnv);
      wrappedExpressionAsString = rawEvaluableExpressionAsString == null || rawEvaluableExpressionAsString.length() <= 0
          ? "" : "(" + rawEvaluableExpressionAsString + ")";
    }
    Expression wrappedExpression = Expression.fromStoredForm(wrappedExpressionAsString);

    try {
      final Parse parse;
      // Query-rule parses are wrapped so that a call omitting the trailing paging info can be
      // padded; see QueryRuleOptionalParamParse and synthesizeElidedArguments.
      if (getType() == RuleType.QUERY_RULE) {
        parse = new QueryRuleOptionalParamParse(parse(exprEnv, wrappedExpression));
      } else {
        parse = parse(exprEnv, wrappedExpression);
      }
      return parse;
    } catch (ExpressionRuntimeException e) {
      // Parse failures are tagged with this rule; any exception that is not an expression runtime
      // error is first wrapped in a ParseException.
      throw e.inParseRule(this);
    } catch (Exception e) {
      throw new ParseException(e).inParseRule(this);
    }
  }

  /**
   * Overridable step that turns the wrapped expression into a Parse; buildParse calls it for both
   * the body and the placeholder.
   */
  protected Parse parse(ExpressionEnvironment exprEnv, Expression wrappedExpression) throws ScriptException {
    return ParseFactory.create(wrappedExpression, exprEnv);
  }

  public Set<Id> getProcessDataDependencies(RuleRepository ruleRepository) {
    return getProcessDataDependencies(ruleRepository, new HashSet<>());
  }

  /**
   * Uses the default environment for the parse and passes recursionCheck down to the memoized
   * parse together with this rule; the public overload starts with an empty set.
   */
  protected final Set<Id> getProcessDataDependencies(RuleRepository ruleRepository, Set<String> recursionCheck) {
    final MemoizedRuleParse current = getMemoizedExpression(DefaultExpressionEnvironment.DEFAULT, ruleExpression, memoizedRuleExpression);
    return current.getProcessDataDependencies(ruleRepository, recursionCheck, this);
  }

  /**
   * @return token text to retrieve line and character position in parent
   */
  public TokenText getTokenText() {
    // Reads the body memo without building it, so it depends on a parse that was already built or
    // supplied to the builder.
    return memoizedRuleExpression.get().getTokenText();
  }

  private static boolean isTreeArray(final Object[] body) {
    // The type is checked, not the contents.
    return body instanceof Tree[];
  }

  /**
   * A Tree[] body means unevaluated call-site arguments and goes through reevaluation metrics; any
   * other array is treated as values that are ready to bind.
   */
  @Override
  public Value eval(EvalPath evalPath, Tree tree, String[] keywords, Object[] body, AppianScriptContext context) throws ScriptException {
    return isTreeArray(body)
      ? evalWithMetrics(evalPath, tree, keywords, (Tree[]) body, context)
      : eval(evalPath, tree, context, keywords, body);
  }

  /**
   * Metrics start here only when the eval path is not already inside a looping function for this
   * kind and name. The same flag decides the stop in finally, so starts and stops stay paired even
   * when evaluation throws.
   */
  private Value evalWithMetrics(EvalPath evalPath, Tree tree, String[] keywords, Tree[] body, AppianScriptContext context) throws ScriptException {
    final ReevaluationMetrics.Kind kind = getMetricsKind();
    final RuleEvolutionMetadataProvider metadataProvider = context.getExpressionEnvironment().getEvolutionMetadataProviders().getRuleEvolutionMetadataProvider();
    // The display name comes from the rule evolution metadata provider, given the uuid and either
    // the rule name or, for lambdas, a fixed symbol.
    final String displayName = metadataProvider.getDisplayName(getUuid(), isLambda() ? "\u03bb" : getName());

    final boolean metricsAlreadyStarted = evalPath.insideLoopingFunction(kind, displayName);
    final ReevaluationMetrics reevaluationMetrics = context.getExpressionEnvironment().getReevaluationMetrics();
    if (!metricsAlreadyStarted) {
      reevaluationMetrics.start(kind, displayName);
    }

    try {
      return eval(evalPath, tree, context, keywords, body);
    } finally {
      if (!metricsAlreadyStarted) {
        reevaluationMetrics.stop(kind, displayName);
      }
    }
  }

  private Value eval(final EvalPath evalPath, final Tree tree, final AppianScriptContext context, final String[] keywords, final Object[] body)
      throws ScriptException {
    final SafeTracer tracer = context.getExpressionEnvironment().getTracer();
    final TraceLevel traceLevel = getRuleMetadata().getTraceLevel();

    // A tracing span named by the uuid is opened only when the trace level is ALWAYS, when it is
    // DEBUG and the tracer has debug enabled, or when the eval path lists this uuid among its
    // traced rules.
    if (TraceLevel.ALWAYS != traceLevel
        && !(TraceLevel.DEBUG == traceLevel && tracer.isDebugEnabled())
        && !evalPath.getTracedRules().contains(getUuid())) {
      return evalAndCache(evalPath, tree, context, keywords, body);

    } else {
      try (CloseableSpan span = tracer.createCloseableSpan(getUuid())) {
        tracer.setTag(AllowedSailFrameworkStringTags.ruleUuid, getUuid());
        return evalAndCache(evalPath, tree, context, keywords, body);
      }
    }
  }

  private Value evalAndCache(EvalPath evalPath, Tree tree, AppianScriptContext context, String[] keywords, Object[] body) throws ScriptException {
    // A preset or previously cached value is returned without binding any argument.
    if (value != null) {
      return value;
    }

    // Lambdas pass the name l to the static evaluator, which uses the name for the nested context,
    // the eval path, count errors and logging.
    Value result = eval(evalPath, tree, this, context, isLambda() ? "l" : name, getParameterIds(), parameterTypes, keywords, body);

    // The result is cached only when the body parse is a literal, so calls with other arguments
    // can reuse it; constants have a null parse and are not cached here.
    Parse parse = getRuleExpressionParse(context.getExpressionEnvironment());
    if (parse != null && parse.isLiteral()) {
      setValue(result);
    }
    return result;
  }

  /**
   * Chooses one of three outcomes. Inputs declared deferred in the metadata return the tree
   * deferred, as a parse-tree value. An l-value cast type with a non-variable tree outside save
   * mode returns a SaveTree as a reaction tree, wrapped in a list for list types. Otherwise the
   * tree is evaluated, in the lambda execution context for lambdas.
   */
  private static Value evalTree(EvalPath evalPath, Type to, final Tree uncastTree, final int argumentNumber, Id keyword, final AppianScriptContext context,
      final Rule rule) throws ScriptException {
    // A null target type leaves the tree uncast.
    final Tree tree = to == null ? uncastTree : uncastTree.withCastType(to);
    // Deferred rule inputs are implicit inputs of user-defined functions that can be bound to a context
    // E.g. a!forEach() binds fv!index and fv!item. These are declared in the rule metadata.
    if (isDeferredRuleInput(rule, argumentNumber, keyword)) {
      final AppianScriptContext actualContext = rule.isLambda() ? evalPath.getLambdaExecutionContext() : context;
      Tree deferred = tree.defer(evalPath, actualContext, to);
      return Type.PARSE_TREE.valueOf(deferred);
    } else if (to != null && !(tree instanceof IsVariable) && to.isLValueNoContextReferenceType() && !evalPath.isSaveMode()) {
      SaveTree saveTree = new SaveTree(evalPath, context, tree, to);
      if (to.isListType()) {
        return Type.LIST_OF_REACTION_TREE.valueOf(new ReactionTree[] { saveTree });
      }
      return Type.REACTION_TREE.valueOf(saveTree);
    } else {
      final AppianScriptContext actualContext = rule.isLambda() ? evalPath.getLambdaExecutionContext() : context;
      Value argValue = tree.eval(evalPath, actualContext);

      // A deferred value cannot be bound as it is, so the switch to projection is signalled.
      if (Type.DEFERRED.equals(argValue.getType())) {
        DefaultEvaluable.SwitchToProjection.signal();
      }
      return argValue;
    }
  }

  /**
   * Positional calls index the deferred array by argument number, so argumentNumber must be below
   * the parameter count; keyword calls scan for a slot whose name equals the keyword id.
   */
  private static boolean isDeferredRuleInput(final Rule rule, final int argumentNumber, final Id keyword) {
    final RuleMetadata.DeferredRuleInputs[] implicitRuleInputBindings = rule.getDeferredRuleInputs();
    if (implicitRuleInputBindings.length == 0) {
      return false;
    } else if (keyword == null) {
      return implicitRuleInputBindings[argumentNumber] != null;
    } else {
      for (int i = 0, totalImplicitBindings = implicitRuleInputBindings.length; i < totalImplicitBindings; i++) {
        RuleMetadata.DeferredRuleInputs info = implicitRuleInputBindings[i];
        if (info != null && keyword.equals(info.getName())) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Performs the same lookup as isDeferredRuleInput, but over cast error overrides, and returns
   * the error-message tree or null when none applies.
   */
  private static Tree getRuleInputCastErrorOverride(final Rule rule, final int argumentNumber, Id keyword) {
    final RuleMetadata.RuleInputCastErrorOverride[] ruleInputCastErrorOverrides = rule.getRuleMetadata().getRuleInputCastErrorOverrides();
    if (ruleInputCastErrorOverrides.length == 0) {
      return null;
    } else if (keyword == null) {
      RuleMetadata.RuleInputCastErrorOverride ruleInputCastErrorOverride = ruleInputCastErrorOverrides[argumentNumber];
      return ruleInputCastErrorOverride == null ? null : ruleInputCastErrorOverride.getErrorMessageTree();
    } else {
      for(RuleMetadata.RuleInputCastErrorOverride ruleInputCastErrorOverride : ruleInputCastErrorOverrides) {
        if (ruleInputCastErrorOverride != null && keyword.equals(ruleInputCastErrorOverride.getName())) {
          return ruleInputCastErrorOverride.getErrorMessageTree();
        }
      }
      return null;
    }
  }

  /**
   * Context references are re-aliased to the cast type instead of being cast. A null cast type
   * returns the value unchanged, and runtime values holding trees skip casting. Other values are
   * cast with the session and may throw TypeCastException, which callers replace with an override
   * message.
   */
  public static Value castRuleParameter(Type castType, AppianScriptContext context, final Value value0, boolean lockCasting) {
    Value value = value0;
    if (value == null) {
      return null;
    } else if (Type.CONTEXT_REFERENCE.equals(value.getType())) {
      final ContextReference contextReference = (ContextReference) value.getValue();
      if (contextReference == null) {
        return value0;
      } else {
        return Type.CONTEXT_REFERENCE.valueOf(contextReference.alias(castType, lockCasting));
      }
    } else if (castType == null) {
      return value0;
    } else {
      final Value runtimeValue = value.getRuntimeValue();
      final Object rawValue = runtimeValue.getValue();
      if (rawValue instanceof Tree || rawValue instanceof Tree[]) {
        return runtimeValue;
      } else {
        return castType.cast(value, context.getSession());
      }
    }
  }

  /**
   * Public entry point that evaluates a rule with explicit ids and types; evalAndCache passes this
   * rule's own parameter ids and types.
   */
  public static Value eval(EvalPath evalPath, Tree tree, final Rule rule, AppianScriptContext context, final String name, final Id[] parameterIds,
      Type[] parameterType, final String[] keywords, final Object... body) throws ScriptException {

    return doEval(evalPath, tree, rule, context, name, parameterIds, parameterType, keywords, body);
  }

  /**
   * Binds the rule inputs and evaluates the rule body, timing the evaluation from this point.
   */
  @SuppressFBWarnings("RV_RETURN_VALUE_IGNORED_NO_SIDE_EFFECT")
  private static Value doEval(EvalPath evalPath, Tree tree, final Rule rule, AppianScriptContext context, final String name, final Id[] parameterIds,
      Type[] parameterType, final String[] keywords, final Object... body) throws ScriptException {

    // The stopwatch starts before the parse is fetched, so the total time logged by the inner
    // doEval includes parsing on first use.
    Stopwatch stopwatch = new Stopwatch();
    final ExpressionEnvironment expressionEnvironment = context.getExpressionEnvironment();
    Parse parse = rule.getRuleExpressionParse(expressionEnvironment);
    // -1 marks a call that has no call-site source.
    int lineNumberInParent = (tree == null || tree.getSource() == null) ? -1 : tree.getSource().getLine();
    RuleBindings ruleInputBindings = new RuleBindings(
        rule.getOriginalName(),
        rule.getUuid(),
        lineNumberInParent,
        rule.isLambda(),
        keywords,
        parameterIds,
        body.length
    );

    return doEval(
        expressionEnvironment,
        parse,
        ruleInputBindings,
        evalPath,
        tree,
        rule,
        context,
        name,
        parameterIds,
        parameterType,
        keywords,
        false,
        stopwatch,
        body
    );

  }

  /**
   * ignoreAsyncValueSignal is set when evaluating the async placeholder expression of the rule.
   */
  @SuppressFBWarnings("RV_RETURN_VALUE_IGNORED_NO_SIDE_EFFECT")
  private static Value doEval(
      final ExpressionEnvironment expressionEnvironment,
      final Parse parse,
      final RuleBindings ruleInputBindings,
      EvalPath evalPath,
      Tree tree,
      final Rule rule,
      AppianScriptContext context,
      final String name,
      final Id[] parameterIds,
      Type[] parameterType,
      final String[] keywords,
      final boolean ignoreAsyncValueSignal,
      Stopwatch stopwatch,
      final Object... body
  ) throws ScriptException {
    // The placeholder rerun passes a null stopwatch, so that rerun times itself from this point.
    Stopwatch evalStopwatch = stopwatch == null ? new Stopwatch() : stopwatch;
    Stopwatch paramStopwatch;
    long paramTotalTime = 0;
    try {
      // Any deferred argument signals the switch to projection before any argument is bound.
      for (Object arg : body) {
        if (Projection.isDeferred(arg)) {
          DefaultEvaluable.SwitchToProjection.signal();
        }
      }

      final FunctionCallProductMetricService functionCallProductMetricService = expressionEnvironment
          .getFunctionCallProductMetricService();

      // Function call product metrics are only counted for system rules that are not lambdas,
      // and only when enabled for the context.
      if (context.areFunctionCallProductMetricsEnabled() && rule.isSystem() && !rule.isLambda()) {
        // The service decides whether metrics are captured at this point of the evaluation
        if (functionCallProductMetricService.shouldCaptureProductMetrics()) {

          // A null eval path is counted as being inside a system rule.
          functionCallProductMetricService.countFunctionCall(
              rule.getName(),
              rule.isSystemOnly(),
              evalPath == null || evalPath.isInsideSysRule(),
              CalledParameters.construct(body.length, keywords, parameterIds, false)
          );
        }
      }

      final ReevaluationMetrics reevaluationMetrics = expressionEnvironment.getReevaluationMetrics();

      paramStopwatch = new Stopwatch();
      // Positional call: rule types that require keywords are rejected with KEYWORD_REQUIRED
      // before any argument is evaluated.
      if (keywords == null) {
        RuleType ruleType = rule.getType();
        if (ruleType != null && ruleType.requiresKeywords()) {
          throw new ExpressionRuntimeException(ErrorCode.KEYWORD_REQUIRED, new Object[] {rule.getId().getName()});
        }
        // The call-site tree is passed as the split-point memoizer argument.
        prepareBindingsPositional(
            evalPath,
            context,
            rule,
            ruleInputBindings,
            name,
            parse,
            parameterIds,
            tree,
            parameterType,
            ignoreAsyncValueSignal,
            body
        );
      } else {
        ReevaluationMetrics.Snapshot evalWhenSnapshot = null;
        // A grid column is being exported when the rule is named gridcolumn or
        // gridcolumn_internal, ignoring case, and the top-level context binds grid!isExport.
        Boolean inGridColumnExport =
            ("gridcolumn".equalsIgnoreCase(name) || "gridcolumn_internal".equalsIgnoreCase(name)) && context.getAppianTopParent().getBindings()
                .containsKey("grid!isExport");
        if (rule.isSystem() && rule.supportsConditionalEval() && inGridColumnExport) {
          // Grid columns being exported check exportWhen before the conditional evaluation parameter
          final boolean exportColumn = evalGridColumnExport(parameterIds, keywords, rule, evalPath, context, ruleInputBindings,
              ignoreAsyncValueSignal, body);

          // Returning an empty list skips binding the remaining inputs and evaluating the body;
          // the finally block still runs its debugger and logging steps.
          if (!exportColumn) {
            return Type.LIST_OF_VARIANT.valueOf(new Variant[] {});
          }
        } else if (rule.isSystem() && rule.supportsConditionalEval()) {
          // The conditional parameter is found by its original key, ignoring case; a rule without
          // such a parameter, or a call that does not pass it, is evaluated normally.
          String evalBodyWhenKeyword = rule.getEvalBodyWhenKeyword();

          // If parameterIds does not include our conditional evaluation parameter, we do not skip the evaluation
          Id evalBodyWhenParameterId = null;

          for (int i = 0; i < parameterIds.length; i++) {
            if (parameterIds[i].getOriginalKey().equalsIgnoreCase(evalBodyWhenKeyword)) {
              evalBodyWhenParameterId = parameterIds[i];
              break;
            }
          }

          if (evalBodyWhenParameterId != null) {
            for (int i = 0; i < keywords.length; i++) {
              if (evalBodyWhenKeyword.equalsIgnoreCase(keywords[i])) {
                SchedulableParameter schedulableRuleParameter = new SchedulableParameter(
                    body[i],
                    Type.BOOLEAN,
                    i,
                    evalBodyWhenParameterId,
                    rule,
                    ignoreAsyncValueSignal
                );
                // The condition is evaluated and cast to boolean through cast, and its metrics
                // snapshot is passed on so that the parallel path lists it first.
                Value evalBodyWhenValue = cast(
                    evalPath,
                    schedulableRuleParameter,
                    context,
                    reevaluationMetrics,
                    ruleInputBindings,
                    parameterIds
                );

                evalWhenSnapshot = reevaluationMetrics.getSnapshot();

                // A null condition leaves the parameter unbound, so prepareBindingsKeywords
                // evaluates it again as an ordinary input and the body runs.
                if (Type.BOOLEAN.cast(evalBodyWhenValue, context).isNull()) {
                  break;
                }

                boolean evalWhen = evalBodyWhenValue.booleanValue();

                if (!evalWhen) {
                  // A false condition skips the body and yields an empty list of variants.
                  return Type.LIST_OF_VARIANT.valueOf(new Variant[] {});
                }

                // A true condition is bound now, so prepareBindingsKeywords finds the key already
                // bound and does not evaluate it a second time.
                ruleInputBindings.set(evalBodyWhenParameterId, evalBodyWhenValue);

                break;
              }
            }
          }
        }

        // As in the positional branch, the call-site tree fills the split-point memoizer argument.
        prepareBindingsKeywords(evalPath, context, rule, evalWhenSnapshot, ruleInputBindings, parameterIds, parameterType, keywords, tree, ignoreAsyncValueSignal,
            body);
      }

      // Parameter binding time, which is subtracted from the total when the rule's own time is
      // logged.
      paramTotalTime = paramStopwatch.measureMillis();
      // The debugger gets a step point before the body runs, and another in the finally block.
      expressionEnvironment.getDebuggerService()
          .checkForAndExecuteDebuggerActions(tree, context, evalPath, DebuggerAllowedActions.STEP);
      reevaluationMetrics.start(ReevaluationMetrics.Kind.BODY);
      try {
        // Rule inputs are bound in a child of the caller's context, in the rule-input domain; a
        // binding scope is created only for rules that are not lambdas.
        AppianScriptContext nestedContext = AppianScriptContextBuilder
            .init()
            .parent(context)
            .bindings(ruleInputBindings)
            .domain(Domain.RI)
            .createBindingScope(!rule.isLambda())
            .build();
        nestedContext.setName(new String[] {"Rule nestedContext(", name, ")"});

        // The body's eval path records this invocation by name and pushes the rule together with
        // its call-site source.
        EvalPath ruleBodyEvalPath = evalPath.addRuleInvocation(name).pushRule(rule, tree == null ? null : tree.getSource());
        Value ruleResult = rule.evalBody(ruleBodyEvalPath, parse, nestedContext);

        // Tag chain reaction trees with the rule name when save metrics are being captured.
        if (ruleResult != null
            && ruleResult.getValue() instanceof ChainReactionTree
            && !evalPath.isInsideSysRule() && evalPath.isCapturingSaveMetrics()) {
          ChainReactionTree chainReactionTree = (ChainReactionTree) ruleResult.getValue();
          ruleResult = Type.REACTION_TREE.valueOf(chainReactionTree.copyForMetricsCapture(rule.getName()));
        }

        // The body may yield null, which is returned as a null-typed value instead.
        return ruleResult != null ? ruleResult : Type.NULL.valueOf(null);
      } catch (ExpressionRuntimeException e) {
        // Runtime errors raised by the body are tagged with this rule before they leave.
        throw e.inRule(rule).addSpan(-1);
      } finally {
        reevaluationMetrics.stop(ReevaluationMetrics.Kind.BODY);
      }

    } catch (AsyncValueSignal asyncValueSignal) {
      // Reached when an argument of a system rule, or the body, raised the async signal. The
      // placeholder parse is fetched, rethrowing the signal when there is none, and doEval reruns
      // with ignoreAsyncValueSignal true and the same bindings. Inputs bound in the first pass
      // stay bound and are skipped on the keyword path, and async system-rule inputs become nulls.
      final String ruleName = rule.getName();
      if (LOG.isDebugEnabled()) {
        LOG.debug(
            "While evaluating designer rule with uuid {}, "
                + "encountered an async variable in the following Rule: {}\n"
                + "Top-most designer rule uuid: {} \n"
                + "Attempting to parse and evaluate an async placeholder expression...",
            evalPath.getCurrentlyActiveDesignerRule(),
            ruleName,
            evalPath.getTopMostDesignerRule()
        );
      }

      final Parse asyncPlaceholderExprParse = rule.getAsyncPlaceholderExprParse(expressionEnvironment, ruleName);
      try {
        final Value asyncPlaceholderValue = doEval(
            expressionEnvironment,
            asyncPlaceholderExprParse,
            ruleInputBindings,
            evalPath,
            tree,
            rule,
            context,
            name,
            parameterIds,
            parameterType,
            keywords,
            true,
            null,
            body
        );

        LOG.debug("Successfully fetched, parsed and evaluated the async placeholder expression for the following Rule: {}", ruleName);
        return asyncPlaceholderValue;
      } catch (ExpressionRuntimeException e) {
        LOG.debug("Failed to evaluate the async placeholder expression for the following Rule: {}", ruleName);
        throw e;
      }
    } finally {
      // Runs on every exit, including early empty-list returns and errors; the nested placeholder
      // rerun runs this block as well.
      expressionEnvironment.getDebuggerService()
          .checkForAndExecuteDebuggerActions(tree, context, evalPath, DebuggerAllowedActions.STEP);

      final LogRecorder logRecorder = expressionEnvironment.getLogRecorder();
      if (logRecorder.isLogRecorderSupported()) {
        long totalTime = evalStopwatch.measureMillis();
        // Rule time excludes binding: with 12 ms in total and 5 ms of binding, 7 ms is logged as
        // the rule's own time. If binding never finished, paramTotalTime is 0 and the whole time
        // counts.
        long ruleTime = totalTime - paramTotalTime;

        // System rules are logged as functions and other non-lambda rules with their uuid; lambdas
        // are not logged here.
        if (rule.isSystem()) {
          logRecorder.recordData(new ExpressionLoggingData(name, ExpressionType.APPIAN_FUNCTION, totalTime, ruleTime, evalPath, context));
        } else if (!rule.isLambda()) {
          logRecorder.recordData(new ExpressionLoggingData(name, ExpressionType.RULE, rule.getUuid(), totalTime, ruleTime, evalPath, context));
        }
      }
      // Solution metrics are logged for every evaluation, lambdas included.
      expressionEnvironment.getSolutionMetricsRecorder()
          .logSolutionsRuleExecutionMetrics(rule.getType(), rule.getUuid());
    }
  }

  /**
   * Decides whether an exported grid column is kept. A non-null exportwhen counts only when its
   * toggles enable that input; then false drops the column, and true is also bound as the
   * show-when value. Otherwise show-when works as usual: false drops the column, true is bound,
   * and null keeps it unbound. Example: exportwhen true with showwhen false exports the column
   * with showwhen bound to true.
   */
  private static boolean evalGridColumnExport(Id[] parameterIds, String[] keywords, Rule rule, EvalPath evalPath, AppianScriptContext context,
      RuleBindings ruleInputBindings, boolean ignoreAsyncValueSignal, Object... body) throws ScriptException {
    String showWhenKeyword = rule.getEvalBodyWhenKeyword();
    String EXPORT_WHEN_KEYWORD = "exportwhen";
    Boolean exportWhenSet = false;
    Boolean exportBodyWhen = false;
    Value exportBodyWhenValue = null;
    Id showWhenParameterId = null;
    Id exportWhenParameterId = null;
    // The rule may have no exportwhen parameter, which leaves the id null for the schedulable
    // below.
    for (int i = 0; i < parameterIds.length; i++) {
      if (parameterIds[i].getOriginalKey().equalsIgnoreCase(EXPORT_WHEN_KEYWORD)) {
        exportWhenParameterId = parameterIds[i];
        break;
      }
    }
    for (int i = 0; i < keywords.length; i++) {
      if (keywords[i].equalsIgnoreCase(EXPORT_WHEN_KEYWORD)) {
        SchedulableParameter schedulableRuleParameter = new SchedulableParameter(body[i], Type.BOOLEAN, i, exportWhenParameterId, rule, ignoreAsyncValueSignal);
        try {
          exportBodyWhenValue = schedulableRuleParameter.eval(evalPath, context);
        } catch (ScriptException e) {
          throw e;
        }
        if (!Type.BOOLEAN.cast(exportBodyWhenValue, context).isNull()) {
          exportBodyWhen = exportBodyWhenValue.booleanValue();
          Boolean isCustomGridColumnExportOn = rule.isInputEnabled(
              new Id(Domain.RI, EXPORT_WHEN_KEYWORD),
              context.getExpressionEnvironment().getEvaluatorFeatureTogglesProvider().getFeatureToggles(), Optional.of(context),
              Optional.of(evalPath)
          );
          if (isCustomGridColumnExportOn) {
            exportWhenSet = true;
          }
        }
        break;
      }
    }
    //exportwhen false -> false
    //not set or true -> continue
    if ((Boolean.TRUE.equals(exportWhenSet) && Boolean.FALSE.equals(exportBodyWhen))) {
      return false;
    }

    for (int j = 0; j < parameterIds.length; j++) {
      if (parameterIds[j].getOriginalKey().equalsIgnoreCase(showWhenKeyword)) {
        showWhenParameterId = parameterIds[j];
        break;
      }
    }
    // If the rule has no show-when parameter or the call omits it, the column is kept and nothing
    // is bound.
    if (showWhenParameterId != null) {
      for (int j = 0; j < keywords.length; j++) {
        if (showWhenKeyword.equalsIgnoreCase(keywords[j])) {
          SchedulableParameter schedulableRuleParameter = new SchedulableParameter(body[j], Type.BOOLEAN, j, showWhenParameterId, rule, ignoreAsyncValueSignal);
          Value evalBodyWhenValue;
          try {
            evalBodyWhenValue = schedulableRuleParameter.eval(evalPath, context);
          } catch (ScriptException e) {
            throw e;
          }
          //set showwhen binding when exportwhen backward compatibility is needed.
          if (Boolean.TRUE.equals(exportWhenSet)) {
            ruleInputBindings.set(showWhenParameterId, exportBodyWhenValue);
            return true;
          }
          if (Type.BOOLEAN.cast(evalBodyWhenValue, context).isNull()) {
            return true;
          }
          boolean evalWhen = evalBodyWhenValue.booleanValue();
          if (!evalWhen) {
            return false;
          }
          ruleInputBindings.set(showWhenParameterId, evalBodyWhenValue);
          return true;
        }
      }
      return true;
    }
    return true;
  }

  /**
   * Reads the feature toggles from the context's environment and delegates to the overload below.
   */
  private static void prepareBindingsKeywords(
      EvalPath evalPath,
      AppianScriptContext context,
      Rule rule,
      ReevaluationMetrics.Snapshot evalWhenSnapshot,
      RuleBindings ruleInputBindings,
      Id[] parameterIds,
      Type[] parameterType,
      String[] keywords,
      SplitPointConfigMemoizer splitPointConfigMemoizer,
      boolean ignoreAsyncValueSignal,
      Object... body) throws ScriptException {
    prepareBindingsKeywords(
        evalPath,
        context,
        rule,
        evalWhenSnapshot,
        ruleInputBindings,
        parameterIds,
        parameterType,
        keywords,
        splitPointConfigMemoizer,
        context.getExpressionEnvironment().getEvaluatorFeatureTogglesProvider().getFeatureToggles(),
        ignoreAsyncValueSignal,
        body
    );
  }

  /**
   * For each declared parameter, disabled inputs get their elided value and inputs that are
   * already bound are skipped. Otherwise the first keyword equal to the original key, ignoring
   * case, becomes a schedulable, and a parameter with no matching keyword gets its elided value.
   * Keywords that name no parameter are ignored, and the three lists stay aligned by index.
   */
  static void prepareBindingsKeywords(
      EvalPath evalPath,
      AppianScriptContext context,
      Rule rule,
      ReevaluationMetrics.Snapshot evalWhenSnapshot,
      RuleBindings ruleInputBindings,
      Id[] parameterIds,
      Type[] parameterType,
      String[] keywords,
      SplitPointConfigMemoizer splitPointConfigMemoizer,
      EvaluatorFeatureToggles featureToggles,
      boolean ignoreAsyncValueSignal,
      Object... body) throws ScriptException {

    final int paramLength = parameterIds.length;
    final int keywordsLength = keywords.length;

    List<SchedulableParameter> schedulableRuleParameters = new ArrayList<>(paramLength);
    List<EvalPath> evalPaths = new ArrayList<>(paramLength);
    List<MetricsTrackingState> metricsTrackingStates = new ArrayList<>(paramLength);
    nextParameter:
    for (int i = 0; i < paramLength; i++) {
      Type type = parameterType[i];
      Id parameterId = parameterIds[i];

      if (!rule.isInputEnabled(
          parameterId,
          featureToggles,
          Optional.of(context),
          Optional.of(evalPath)
      )) {
        // Binding the elided value here makes the containsKey check below skip the input, so its
        // argument is never evaluated.
        ruleInputBindings.set(parameterId, type.getElidedParameter());
      }

      if (!ruleInputBindings.containsKey(parameterId)) {
        // if there was no name, it will not match at all
        String expect = parameterId.getOriginalKey();
        if (expect != null) {
          for (int j = 0; j < keywordsLength; j++) {
            if (expect.equalsIgnoreCase(keywords[j])) {
              //Create Evalpath for each schedulable parameter
              if (Type.DEFERRED.equals(type) || Type.VARIANT.equals(type) || Type.LIST_OF_VARIANT.equals(type)) {
                // Deferred and variant types are scheduled without a cast type; other types are
                // cast, and an invalid type becomes a FunctionException that names it.
                SchedulableParameter schedulableRuleParameter = new SchedulableParameter(body[j], null, j, parameterId, rule, ignoreAsyncValueSignal);
                EvalPath newEvalPath = schedulableRuleParameter.getEvalPathFor(evalPath);
                schedulableRuleParameters.add(schedulableRuleParameter);
                evalPaths.add(newEvalPath);
              } else {
                try {
                  SchedulableParameter schedulableRuleParameter = new SchedulableParameter(body[j], type, j, parameterId, rule, ignoreAsyncValueSignal);
                  EvalPath newEvalPath = schedulableRuleParameter.getEvalPathFor(evalPath);
                  schedulableRuleParameters.add(schedulableRuleParameter);
                  evalPaths.add(newEvalPath);
                } catch (InvalidTypeException e) {
                  throw new FunctionException("Could not cast to " + type.getTypeName(), e);
                }
              }

              // Metrics are tracked only for arguments that are non-literal trees.
              metricsTrackingStates.add(isNonLiteralTree(body[j]) ? MetricsTrackingState.ON : MetricsTrackingState.OFF);
              continue nextParameter;
            }
          }
        }
        ruleInputBindings.set(parameterId, type.getElidedParameter());
      }
    }

    SchedulableParameter[] schedulableRuleParametersArray = schedulableRuleParameters.toArray(new SchedulableParameter[0]);
    EvalPath[] childEvalPaths = evalPaths.toArray(new EvalPath[0]);
    // Schedule decides, from the paths and the arguments, whether they are evaluated serially or
    // in parallel.
    SplitPointConfig splitPointConfig = getSplitPointConfig(evalPath, context, schedulableRuleParametersArray, childEvalPaths, splitPointConfigMemoizer);

    ReevaluationMetrics reevaluationMetrics = context.getExpressionEnvironment().getReevaluationMetrics();
    // Serial: each input is evaluated and bound in declaration order through cast, which records
    // its own parameter metrics.
    if (splitPointConfig.isSerial()) {
      for (SchedulableParameter schedulableParameter : schedulableRuleParametersArray) {
        Id parameterId = schedulableParameter.getParameterId();

        ruleInputBindings.set(parameterId, cast(evalPath, schedulableParameter, context, reevaluationMetrics, ruleInputBindings, parameterIds));
      }
    } else {
      // Parallel: results come back in schedulable order and are bound to each schedulable's
      // parameter id, and their snapshots replace the parent's parameter metrics, with the
      // condition snapshot first. Checked exceptions are wrapped in RuntimeException, and the wait
      // time is recorded on the top context even when evaluation fails.
      long before = System.nanoTime();
      try (ScheduledResults scheduledResults = Schedule
          .scheduleAndEval(
              rule,
              context,
              childEvalPaths,
              schedulableRuleParametersArray,
              splitPointConfig,
              RuleParamScheduled.FACTORY,
              metricsTrackingStates.toArray(new MetricsTrackingState[] {})
          )) {
        int length = schedulableRuleParametersArray.length;
        ReevaluationMetrics.Snapshot[] snapshots = new ReevaluationMetrics.Snapshot[length];
        for (int i = 0; i < length; i++) {
          ScheduledResult scheduledResult = scheduledResults.getScheduledResultAt(i, context);
          snapshots[i] = scheduledResult.getMetricSnapshot();
          Value valueToSet = scheduledResult.getValue();

          ruleInputBindings.set(schedulableRuleParametersArray[i].getParameterId(), valueToSet);
        }

        addSnapshotsToParentMetrics(evalWhenSnapshot, snapshots, reevaluationMetrics);
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        throw new RuntimeException(e);
      } finally {
        long elapsedNs = System.nanoTime() - before;
        final AppianScriptContextTop topContext = context.getAppianTopParent();
        topContext.recordParentWaitMs(TimeUnit.NANOSECONDS.toMillis(elapsedNs));
        topContext.recordParallelWaitInstance();
      }
    }
  }

  /**
   * Values and literal trees return false, so they get no parameter metrics.
   */
  private static boolean isNonLiteralTree(final Object o) {
    return o instanceof Tree && !((Tree) o).isLiteral();
  }

  /**
   * Positional binding: reject excess arguments, pad missing trailing ones where allowed, wrap
   * each argument as a schedulable, then evaluate serially or in parallel. Arguments pair with
   * parameters by position.
   */
  private static void prepareBindingsPositional(EvalPath evalPath, AppianScriptContext context, Rule rule, RuleBindings ruleInputBindings, String name, Parse parse,
      Id[] parameterIds, SplitPointConfigMemoizer splitPointConfigMemoizer, Type[] parameterType, boolean ignoreAsyncValueSignal, Object... body)
      throws ScriptException {
    validateFilteredArgumentCount(evalPath, rule, name, parameterIds, body);
    body = synthesizeElidedArguments(name, parse, rule, body.length, parameterIds.length, body);
    SchedulableParameter[] schedulableRuleParameters = getSchedulableRuleParameters(parameterType, parameterIds, rule, ignoreAsyncValueSignal, body);

    EvalPath[] childEvalPaths = new EvalPath[schedulableRuleParameters.length];
    for (int i = 0; i < schedulableRuleParameters.length; i++) {
      childEvalPaths[i] = schedulableRuleParameters[i].getEvalPathFor(evalPath);
    }

    SplitPointConfig splitPointConfig = getSplitPointConfig(evalPath, context, schedulableRuleParameters, childEvalPaths, splitPointConfigMemoizer);
    if  (splitPointConfig.isSerial()) {
      prepareBindingsPositionalInternalSerial(schedulableRuleParameters, ruleInputBindings, parameterIds, evalPath, context, rule);
    } else {
      prepareBindingsPositionalInternalParallel(context, ruleInputBindings, parameterIds, rule, schedulableRuleParameters, childEvalPaths, splitPointConfig);
    }
  }

  /**
   * Only excess arguments are rejected here; too few arguments are handled by
   * synthesizeElidedArguments.
   */
  private static void validateFilteredArgumentCount(EvalPath evalPath, Rule rule, String name, Id[] parameterIds, Object[] body) {
    int actualArgumentCount = body.length;
    int expectedFilteredArgumentCount = filteredParameterIdsLength(rule, evalPath, parameterIds);
    if (actualArgumentCount > expectedFilteredArgumentCount) {
      throwCountException(name, actualArgumentCount, expectedFilteredArgumentCount);
    }
  }

  /**
   * Outside a system rule, system-only inputs are not counted. Example: three parameters, one of
   * them system-only, called from a non-system rule gives 2, so a call with three arguments is
   * rejected.
   */
  private static int filteredParameterIdsLength(Rule rule, EvalPath evalPath, Id[] parameterIds) {
    if (!rule.hasSystemOnlyParams()) {
      return parameterIds.length;
    }
    int count = 0;
    for (Id parameterId : parameterIds) {
      count += systemOnlyParamNotInsideSysRule(evalPath, rule, parameterId) ? 0 : 1;
    }
    return count;
  }

  public boolean hasSystemOnlyParams() {
    return getRuleMetadata().getSystemOnlyParameters() != null && !getRuleMetadata().getSystemOnlyParameters().isEmpty();
  }

  /**
   * Arguments get no parameter id, so the later binding uses parameterIds by position. With no
   * types, every argument is uncast; a type count that differs from the argument count throws
   * FunctionException; deferred and variant types are also left uncast.
   */
  static SchedulableParameter[] getSchedulableRuleParameters(Type[] parameterType, Id[] parameterIds, Rule rule, boolean ignoreAsyncValueSignal, Object... body) {
    int length = body.length;
    SchedulableParameter[] schedulableRuleParameters = new SchedulableParameter[length];
    if (parameterType == null) {
      for (int i = 0; i < length; i++) {
        schedulableRuleParameters[i] = new SchedulableParameter(body[i], null, i, null, rule, ignoreAsyncValueSignal);
      }
    } else if (length != parameterType.length) {
      int expectedArgumentCount = parameterIds.length;
      // The message reports the number of ids as the number of names.
      throw new FunctionException("Invalid rule, has " + expectedArgumentCount + " names, but " + parameterType.length + " types.");
    } else {
      for (int i = 0; i < length; i++) {
        Type type = parameterType[i];
        if (Type.DEFERRED.equals(type) || Type.VARIANT.equals(type) || Type.LIST_OF_VARIANT.equals(type)) {
          schedulableRuleParameters[i] = new SchedulableParameter(body[i], null, i, null, rule, ignoreAsyncValueSignal);
        } else {
          try {
            schedulableRuleParameters[i] = new SchedulableParameter(body[i], type, i, null, rule, ignoreAsyncValueSignal);
          } catch (InvalidTypeException e) {
            throw new FunctionException("Could not cast to " + type.getTypeName(), e);
          }
        }
      }
    }
    return schedulableRuleParameters;
  }

  /**
   * Determines whether a set of {@link Schedulable}s is evaluated serially or in parallel.
   * @param splitPointEvalPath the EvalPath of the split point
   * @param context the context of the evaluation
   * @param schedulableRuleParameters the schedulables to evaluate
   * @param childEvalPaths the eval paths corresponding to the schedulables
   * @param splitPointConfigMemoizer memoizer for the split point configuration
   * @return the split point configuration
   */
  public static SplitPointConfig getSplitPointConfig(
      EvalPath splitPointEvalPath,
      AppianScriptContext context,
      Schedulable[] schedulableRuleParameters,
      EvalPath[] childEvalPaths,
      SplitPointConfigMemoizer splitPointConfigMemoizer
  ) {
    return Schedule.isParallelScheduled(splitPointEvalPath, context, schedulableRuleParameters, childEvalPaths, splitPointConfigMemoizer);
  }

  /**
   * Pairs argument i with parameterIds[i]. An input that lists any toggle is bound to its elided
   * value, or to a null variant when uncast, without evaluating its argument and whatever the
   * toggles' state; every other input goes through cast.
   */
  static void prepareBindingsPositionalInternalSerial(
      SchedulableParameter[] schedulableRuleParameters,
      RuleBindings ruleInputBindings,
      Id[] parameterIds,
      EvalPath evalPath,
      AppianScriptContext context,
      Rule rule
  ) throws ScriptException {
    ReevaluationMetrics reevaluationMetrics = context.getExpressionEnvironment().getReevaluationMetrics();

    for (int i = 0, length = schedulableRuleParameters.length; i < length; i++) {
      if (rule.isInputToggleable(parameterIds[i])) {
        final Type type = schedulableRuleParameters[i].getCastType();
        if (type == null) {
          ruleInputBindings.set(parameterIds[i], Type.VARIANT.nullValue());
        } else {
          ruleInputBindings.set(parameterIds[i], type.getElidedParameter());
        }
      } else {
        ruleInputBindings.set(parameterIds[i], cast(evalPath, schedulableRuleParameters[i], context, reevaluationMetrics, ruleInputBindings, parameterIds));
      }
    }
  }

  private static boolean systemOnlyParamNotInsideSysRule(EvalPath evalPath, Rule rule, Id parameterIds) {
    // If the parameter is not system-only, we return false.
    // If the parameter is system-only but we're executing in a system rule parent, we return false because we should allow system rule access to the parameter.
    // If the parameter is system-only and we're NOT executing in a system rule parent, we return true because we want to exclude it from parametrization.
    return evalPath != null && !evalPath.isInsideSysRule() && rule.isSystemOnlyRuleInput(parameterIds);
  }

  /**
   * Evaluates one schedulable and casts the result, replacing a TypeCastException with the input's
   * override message when one exists. On AsyncValueSignal, non-system rules return an AsyncValue,
   * while system rules bind the cast type's null and rethrow, or during the placeholder rerun just
   * return that null. Parameter metrics wrap non-literal trees.
   */
  static Value cast(EvalPath evalPath, SchedulableParameter schedulableParameter, AppianScriptContext context,
      ReevaluationMetrics reevaluationMetrics, RuleBindings ruleInputBindings, Id[] parameterIds) throws ScriptException {
    Object arg = schedulableParameter.arg;
    final Type castType = schedulableParameter.castType;
    final int argumentNumber = schedulableParameter.argumentNumber;
    final Id keyword = schedulableParameter.keyword;
    final Rule rule = schedulableParameter.rule;
    final boolean ignoreAsyncValueSignal = schedulableParameter.ignoreAsyncValueSignal;

    String metricKey = schedulableParameter.getMetricKey();

    if (isNonLiteralTree(arg)) {
      reevaluationMetrics.startParam(argumentNumber, metricKey);
    }

    try {
      Value evaluated = evalTreeOrValue(evalPath.addKeyword(metricKey, argumentNumber), castType, arg, argumentNumber, keyword, context, rule);
      try {
        return castRuleParameter(castType, context, evaluated, true);
      } catch (TypeCastException e) {
        final Tree tree = getRuleInputCastErrorOverride(rule, argumentNumber, keyword);
        if (tree == null) {
          throw e;
        } else {
          throw new FunctionException(getRuleInputCastErrorMessage(tree, evaluated.getType(), context.getServiceContext()));
        }
      }
    } catch (AsyncValueSignal e) {
      if (!rule.isSystem()) {
        return new AsyncValue();
      } else {
        Value nullValueOfCastType = castType == null ? Type.VARIANT.nullValue() : castType.nullValue();
        if (!ignoreAsyncValueSignal) {
          // Positional schedulables carry no id, so the id is taken from parameterIds by argument
          // number.
          Id parameterId = schedulableParameter.keyword != null ? schedulableParameter.keyword : parameterIds[schedulableParameter.argumentNumber];
          ruleInputBindings.set(parameterId, nullValueOfCastType);
          throw e;
        } else {
          return nullValueOfCastType;
        }
      }
    } finally {
      if (isNonLiteralTree(arg)) {
        reevaluationMetrics.stopParam(argumentNumber, metricKey);
      }
    }
  }

  /**
   * Evaluates the override tree in a fresh top context built from the service context, with
   * fv!typeName bound to the display name of the value's type in the session locale, on a path
   * marked as inside a system rule.
   */
  private static String getRuleInputCastErrorMessage(final Tree tree, final Type type, final ServiceContext sc) throws ScriptException {
    final AppianScriptContext context = AppianScriptContextBuilder.init().serviceContext(sc).buildTop();
    final ResourceBundle.Control control = context.getExpressionEnvironment().getResourceBundleControl();
    final String typeName = TypenameForDisplay.typeToStringWithControl(type, sc.getLocale(), control);
    final AppianBindings bindings = new AppianBindings();
    bindings.set(new Id(Domain.FV, "typeName"), Type.STRING.valueOf(typeName));
    // The error message tree can refer to the display name of the type as fv!typeName.
    context.setBindings(bindings, context.getScope());
    Value<String> value = tree.eval(EvalPath.init().insideSystemRule(true), context);
    return value.getValue();
  }

  /**
   * Returns the argument when it is already a Value; otherwise evaluates it as a tree, the same way as {@code evalTree}.
   */
  public static Value evalTreeOrValue(EvalPath evalPath, Type to, Object arg, int argumentNumber, Id keyword, AppianScriptContext context, Rule rule)
      throws ScriptException {
    // A value argument is returned as it is, without a cast; the caller does the casting.
    if (arg instanceof Value) {
      return (Value) arg;
    } else {
      Tree tree = (Tree) arg;
      if (to != null) {
        tree = tree.withCastType(to);
      }

      // Lambda arguments are evaluated in the lambda's execution context, which is taken from the
      // eval path.
      final AppianScriptContext actualContext = rule.isLambda()
          ? evalPath.getLambdaExecutionContext()
          : context;

      if (isDeferredRuleInput(rule, argumentNumber, keyword)) {
        Tree deferred = tree.defer(evalPath, actualContext, to);
        return Type.PARSE_TREE.valueOf(deferred);
      } else if (to != null && !(tree instanceof IsVariable) && to.isLValueNoContextReferenceType() && !evalPath.isSaveMode()) {
        SaveTree saveTree = new SaveTree(evalPath, context, tree, to);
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
  }

  /**
   * Schedules every positional argument and binds the results by position. Inputs with a toggle
   * are bound to their elided value or a null variant; their scheduled result is not read, and
   * their snapshot stays null. The remaining snapshots replace the parent's parameter metrics.
   */
  static void prepareBindingsPositionalInternalParallel(
      AppianScriptContext context,
      AppianBindings ruleInputBindings,
      Id[] parameterIds,
      Rule rule,
      SchedulableParameter[] schedulableRuleParameters,
      EvalPath[] childEvalPaths,
      SplitPointConfig splitPointConfig
  ) {
    int length = schedulableRuleParameters.length;
    MetricsTrackingState[] metricsTrackingStates = new MetricsTrackingState[length];
    for (int i = 0; i < length; i++) {
      metricsTrackingStates[i] = isNonLiteralTree(schedulableRuleParameters[i].arg) ? MetricsTrackingState.ON : MetricsTrackingState.OFF;
    }

    long before = System.nanoTime();
    try (ScheduledResults scheduledResults = Schedule.scheduleAndEval(
        rule,
        context,
        childEvalPaths,
        schedulableRuleParameters,
        splitPointConfig,
        RuleParamScheduled.FACTORY,
        metricsTrackingStates
    ))
    {
      ReevaluationMetrics.Snapshot[] snapshots = new ReevaluationMetrics.Snapshot[length];
      for (int i = 0; i < length; i++) {
        if (rule.isInputToggleable(parameterIds[i])) {
          final Type type = schedulableRuleParameters[i].getCastType();
          if (type == null) {
            ruleInputBindings.set(parameterIds[i], Type.VARIANT.nullValue());
          } else {
            ruleInputBindings.set(parameterIds[i], type.getElidedParameter());
          }
        } else {
          ScheduledResult scheduledResult = scheduledResults.getScheduledResultAt(i, context);

          snapshots[i] = scheduledResult.getMetricSnapshot();
          Value valueToSet = scheduledResult.getValue();

          ruleInputBindings.set(parameterIds[i], valueToSet);
        }
      }

      addSnapshotsToParentMetrics(snapshots, context.getExpressionEnvironment().getReevaluationMetrics());
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      long elapsedNs = System.nanoTime() - before;
      final AppianScriptContextTop topContext = context.getAppianTopParent();
      topContext.recordParentWaitMs(TimeUnit.NANOSECONDS.toMillis(elapsedNs));
      topContext.recordParallelWaitInstance();
    }
  }

  private static void addSnapshotsToParentMetrics(ReevaluationMetrics.Snapshot[] snapshots, ReevaluationMetrics parentMetrics) {
    addSnapshotsToParentMetrics(null, snapshots, parentMetrics);
  }

  /**
   * Clears the parameter metrics, then adds the condition snapshot first and the other snapshots
   * in order, skipping nulls.
   */
  private static void addSnapshotsToParentMetrics(ReevaluationMetrics.Snapshot evalWhenSnapshot, ReevaluationMetrics.Snapshot[] snapshots, ReevaluationMetrics parentMetrics) {
    parentMetrics.clearParams();
    //Adds evalWhen param first under exec when present
    if (evalWhenSnapshot != null) {
      parentMetrics.addParam(evalWhenSnapshot);
    }
    for (ReevaluationMetrics.Snapshot snapshot : snapshots) {
      if (snapshot != null) {
        parentMetrics.addParam(snapshot);
      }
    }
  }

  /**
   * Pads missing trailing arguments with nulls when this is allowed: a query rule missing exactly
   * its last argument, or a non-lambda system rule given fewer arguments than it declares.
   * Example: a query rule expecting 3 and given 2 gets the two plus one null. Any other mismatch
   * throws the count error.
   */
  private static Object[] synthesizeElidedArguments(String name, Parse parse, Rule rule, int actualArgumentCount, int expectedArgumentCount, Object... body) {
    if (actualArgumentCount != expectedArgumentCount) {
      boolean elideMissingParameters = isQueryRuleWithLastParameterMissing(parse, actualArgumentCount, expectedArgumentCount)
      || isSystemRuleWithParametersMissing(rule, actualArgumentCount, expectedArgumentCount);
      if (!elideMissingParameters) {
        throwCountException(name, actualArgumentCount, expectedArgumentCount);
      } else {
        // With one expected parameter, the caller passed none, so the body becomes a single null.
        if (expectedArgumentCount == 1) {
          // the only expected argument is missing, so pass a single null
          body = new Value[] {
              Type.NULL.valueOf(null)
          };
        } else {
          // append a null for each missing trailing argument
          int elidedArgumentCount = expectedArgumentCount - actualArgumentCount;
          Object[] elidedArguments = new Object[elidedArgumentCount];
          for (int i = 0; i < elidedArgumentCount; i++) {
            elidedArguments[i] = Type.NULL.valueOf(null);
          }
          int bodyLength = PortableArrayUtils.allLength(body, elidedArguments);
          body = PortableArrayUtils.appendAllInto(body, elidedArguments, new Object[bodyLength]);
        }
      }
    }
    return body;

  }

  private static void throwCountException(String name, int actualArgumentCount, int expectedArgumentCount) {
    throw new FunctionException("Rule '" + name + "' has " + expectedArgumentCount + " parameters, but instead passed " + actualArgumentCount + " parameters.");
  }

  private static boolean isSystemRuleWithParametersMissing(Rule rule, int actualArgumentCount, int expectedArgumentCount) {
    return !rule.isLambda() && rule.isSystem() && actualArgumentCount < expectedArgumentCount;
  }

  private static boolean isQueryRuleWithLastParameterMissing(Parse parse, int actualArgCount, int expectedArgCount) {
    // True only when the memoized parse is a QueryRuleOptionalParamParse and exactly one argument,
    // the paging info, is missing.
    return parse instanceof QueryRuleOptionalParamParse && expectedArgCount == 1 + actualArgCount;
  }

  @Override
  public boolean supportsReferences() {
    return true;
  }

  /**
   * Drops only the body parse, so the next request parses again; the placeholder parse and any
   * cached value are kept.
   */
  public void clearParse() {
    memoizedRuleExpression.set(null);
  }

  /**
   * This class only stores and returns the version; its meaning is set by the callers.
   */
  public void setLatestCacheVersion(long latestCacheVersion) {
    this.latestCacheVersion = latestCacheVersion;
  }

  public long getLatestCacheVersion() {
    return latestCacheVersion;
  }

  @Override
  public CoupledElements newCoupledKeys() {
    return new CoupledKeysForRule();
  }

  @Override
  public CoupledElements newCoupledValues() {
    return new CoupledValuesForRule();
  }

  @Override
  public int getCoupledValueType() {
    return 0;
  }

  /**
   * Key type 0 matches the lower-cased uuid, 1 the lower-cased name and 2 the content id; any
   * other key type does not match.
   */
  @Override
  public boolean isKeyedBy(CoupledKey coupledKey) {
    switch (coupledKey.getKeyType()) {
      case 0:
        return coupledKey.getKey().equals(getUuid().toLowerCase());
      case 1:
        return coupledKey.getKey().equals(getName().toLowerCase());
      case 2:
        return coupledKey.getKey().equals(getContentId());
      default:
        return false;
    }
  }

  public String getUuid() {
    return uuid;
  }

  public Long getContentId() {
    return contentId;
  }

  public String[] getParameterNames() {
    return parameterNames;
  }

  /**
   * Derives ids lazily: names [x, y] give [rule-input x, rule-input y], and no names give an empty
   * array. The result is stored in the field and returned directly on later calls.
   */
  public Id[] getParameterIds() {
    Id[] parameterIds = this.parameterIds;
    if (parameterIds != null) {
      return parameterIds;
    }
    String[] parameterNames = this.parameterNames;
    if (parameterNames == null) {
      // No parameter names, so no parameter ids.
      parameterIds = new Id[0];
    } else {
      int length = parameterNames.length;
      parameterIds = new Id[length];
      for (int i = 0; i < length; i++) {
        parameterIds[i] = new Id(Domain.RI, parameterNames[i]);
      }
    }
    this.parameterIds = parameterIds;
    return parameterIds;
  }

  public Type[] getParameterTypes() {
    return parameterTypes;
  }

  public String getFunctionCategory() {
    return functionCategory;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // Parameters are listed only when names and types have equal lengths; the loaded-from location
    // is appended last.
    sb.append("[name=").append(name);
    sb.append(",uuid=").append(uuid);
    if (value != null) {
      sb.append(",value=").append(value);
    }
    if (!Expression.isNull(ruleExpression)) {
      sb.append(",expression=").append(ruleExpression.toString());
    }
    sb.append(",contentId=").append(contentId);
    sb.append(",type=").append(getType());
    sb.append(",parameters={");
    if (parameterNames != null && parameterTypes != null && parameterNames.length == parameterTypes.length) {
      for (int i = 0, length = parameterNames.length; i < length; i++) {
        if (i != 0) {
          sb.append(',');
        }
        sb.append(parameterNames[i]).append('(').append(parameterTypes[i]).append(')');
      }
    }
    sb.append('}');
    sb.append(",loadedFrom").append(getLoadedFrom().getLoadLocation());
    sb.append(']');
    return sb.toString();
  }

  protected RuleLoadedFrom getLoadedFrom() {
    if (loadedFrom == null) {
      return RuleLoadedFrom.UNSET;
    } else {
      return loadedFrom;
    }
  }

  @Override
  public boolean equals(Object o) {
    // Rules are equal when both uuid and name match, with null matching only null; hashCode sums
    // the two hashes, so equal rules hash alike.
    if (!(o instanceof Rule)) {
      return false;
    }
    Rule other = (Rule) o;
    if (uuid != null && name != null) {
      return uuid.equals(other.uuid) && name.equals(other.name);
    }

    if (uuid == null) {
      if (other.uuid != null) {
        return false;
      }
    } else if (!uuid.equals(other.uuid)) {
      return false;
    }

    return (Objects.equals(name, other.name));
  }

  @Override
  public int hashCode() {
    int hash = uuid != null ? uuid.hashCode() : 0;
    hash += name != null ? name.hashCode() : 0;
    return hash;
  }

  /**
   * A null result stays null for doEval to convert. With no declared return type, the result is
   * dereferenced; a context-reference l-value return type keeps the result as it is; any other
   * return type dereferences the result and casts it, which may throw.
   */
  protected Value evalBody(EvalPath evalPath, Parse parse, AppianScriptContext bodyContext) throws ScriptException {
    final Tree tree = parse.getParseTree();
    final Value result = tree.eval(evalPath, bodyContext);
    if (result == null) {
      return null;
    }
    final Type returnType = getRuleMetadata().getReturnType();
    if (returnType == null) {
      return result.dereference();
    }
    if (returnType.isLValueContextReferenceType()) {
      return result;
    }
    final Value dereferenced = result.dereference();
    return returnType.cast(dereferenced, bodyContext);
  }

  /**
   * Structure analysis: a set value is returned as a structure. Otherwise analyzeLiteral is tried
   * first; failing that, the arguments are cast to the parameter structures, bound in a rule-input
   * child scope, and the body is analyzed.
   */
  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) throws ScriptException {
    if (value != null) {
      return new StructureValue(value);
    }
    final Structure result = analyzeLiteral(bindings, keywords, body);
    if (result != null) {
      return result;
    } else {
      final Tree rule = getRuleExpressionParse().getParseTree();
      int length = body.length;
      String[] parameterName = this.parameterNames;
      if (parameterName == null) {
        parameterName = new String[0];
      }
      int paramLength = parameterName.length;

      Structure[] pass = new Structure[paramLength];
      // Keyword arguments match parameter names with exact case, unlike evaluation; unmatched
      // parameters get their elided value, and matched deferred or variant parameters stay null.
      if (keywords != null) {
        for (int i = 0; i < paramLength; i++) {
          Type type = parameterTypes[i];
          String expect = parameterName[i];
          boolean found = false;
          if (expect != null) {
            for (int j = 0; j < keywords.length; j++) {
              if (expect.equals(keywords[j])) {
                found = true;
                if (Type.DEFERRED.equals(type) || Type.VARIANT.equals(type) || Type.LIST_OF_VARIANT.equals(type)) {
                  // this type is not known -- do not pass it through
                } else {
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
        // A positional call may omit only the paging info of a query rule, which is padded with a
        // null structure; any other count mismatch throws.
        if (length != parameterName.length) {
          if (parameterName.length != 1 + length || !parseIsQueryRuleOptionalParameterParse()) {
            throwCountException(name, length, parameterName.length);
          }
          // the paging info of a query rule may be omitted; pass null for it
          length++;
          body = PortableArrayUtils.appendElementInto(body, new StructureValue(Type.NULL.valueOf(null)), new Structure[body.length + 1]);
        }
        // Without types, the arguments pass through uncast.
        if (parameterTypes != null) {
          if (length != parameterTypes.length) {
            throw new FunctionException("Invalid rule, has " + parameterName.length + " names, but " + parameterTypes.length + " types.");
          }
          for (int i = 0; i < length; i++) {
            Type type = parameterTypes[i];
            if (Type.DEFERRED.equals(type) || Type.VARIANT.equals(type) || Type.LIST_OF_VARIANT.equals(type)) {
              // this type is not known -- pass it through uncast
              pass[i] = body[i];
            } else {
              pass[i] = Structure.cast(type, body[i], bindings.getSession());
            }
          }
        } else {
          pass = body;
        }
      }
      StructureBindings ruleInputBindings = new StructureBindings(bindings.getSession(), Domain.RI, bindings);
      Id[] parameterIds = getParameterIds();
      for (int i = 0; i < paramLength; i++) {
        ruleInputBindings.set(parameterIds[i], pass[i]);
      }
      return rule.analyze(ruleInputBindings);
    }
  }

  /**
   * Reads the body memo without building it; analyze calls this only after getRuleExpressionParse
   * has filled the memo.
   */
  private boolean parseIsQueryRuleOptionalParameterParse() {
    MemoizedRuleParse memoizedRuleParse = memoizedRuleExpression.get();
    return memoizedRuleParse != null && memoizedRuleParse.parseIsQueryRuleOptionalParameterParse();
  }

  @Override
  public void discover(DiscoveryBindings bindings, String[] keywords, Tree... parameters) throws ScriptException {
    // Only discovery within rules descends into the body, and a false result from ruleName also
    // stops the descent for this rule.
    if (!bindings.isWithinRules()) {
      return;
    }
    final Tree rule = getRuleExpressionParse().getParseTree();
    if (!bindings.ruleName(name, contentId, uuid, TokenText.getLine(rule.getSource()))) {
      return;
    }
    String[] parameterName = this.parameterNames;
    if (parameterName == null) {
      parameterName = new String[0];
    }
    int paramLength = parameterName.length;
    DiscoveryBindings ruleInputBindings = Discovery.createChildBindings(bindings, Domain.RI);
    Id[] parameterIds = getParameterIds();
    for (int i = 0; i < paramLength; i++) {
      // Each input is bound to an unknown structure, since discovery runs without argument values.
      ruleInputBindings.set(parameterIds[i], Structure.unknown());
    }
    rule.discover(ruleInputBindings);
  }

  /** @return the parameter names as originally written **/
  public String[] getOriginalParameterNames() {
    return originalParameterNames;
  }

  /** @return the uuid of the parent rule, if one was set on the builder **/
  public String getParentUuid() {
    return parentUuid;
  }

  public static AbstractRuleBuilder builder() {
    return new RuleBuilder();
  }

  /**
   * Rule inherits the IO bound category from {@link Tree#getResourceBoundCategory}
   */
  @Override
  public ResourceBoundCategory getResourceBoundCategory() {
    // Constants have a null parse and count as not IO-bound; otherwise the body tree decides the
    // category.
    Parse parse = getRuleExpressionParse();
    if (parse == null) {
      return ResourceBoundCategory.NON_IO_BOUND;
    }
    Tree tree = parse.getParseTree();
    if (tree == null) {
      return ResourceBoundCategory.NON_IO_BOUND;
    } else {
      return tree.getResourceBoundCategory();
    }
  }

  /**
   * Visits the parse tree of this rule without any rule inputs.
   */
  public final <T> T accept(RuleTraversingTreeVisitor<T> treeVisitor) {
    return accept(treeVisitor, null, null);
  }

  /**
   * Visits the parse tree of this rule with a child visitor created for the given rule inputs, then runs the
   * post-rule actions of the visitor.
   */
  public final <T> T accept(RuleTraversingTreeVisitor<T> treeVisitor, Id[] parameterIds, Tree[] ruleInputs) {
    final Parse parse = getRuleExpressionParse();
    final Tree parseTree = parse.getParseTree();
    // The child visitor may be null; in that case the body is not visited, but postRuleActions
    // still runs.
    TreeVisitor<T> ruleTreeVisitor = treeVisitor
      .createChildVisitor(treeVisitor.createRuleTreeContext(this, parameterIds, ruleInputs));

    if (ruleTreeVisitor != null) {
      treeVisitor.visitChildResult(parseTree.accept(ruleTreeVisitor));
    }

    treeVisitor.postRuleActions(this);

    return treeVisitor.getResult();
  }

  public void setLoadedFrom(RuleLoadedFrom loadedFrom) {
    this.loadedFrom = loadedFrom;
  }

  private int getLineNumber() {
    // Find the line number in the parent, so that the monitoring data is correct, particularly for a lambda.
    final TokenText tokenText = getTokenText();
    // -1 when no token text is available.
    return tokenText != null ? tokenText.getLine() : -1;
  }

  @Override
  public CallSiteInfo createCallSiteInfo(final AppianScriptContext context, EvalPath evalPath) {
    return new CallSiteInfo(context, evalPath, getLineNumber());
  }

  /**
   * Evaluates the rule the same way as {@link #eval(EvalPath, Tree, Rule, AppianScriptContext, String, Id[], Type[], String[], Object...)}.
   */
  private static Value evalLambda(EvalPath evalPath, Tree tree, final Rule rule, AppianScriptContext context, final String name, final Id[] parameterIds,
      Type[] parameterType, final String[] keywords, final Object[] body) throws ScriptException {
    return doEval(evalPath, tree, rule, context, name, parameterIds, parameterType, keywords, body);
  }

  /**
   * A parse for queryRule optional parameter.
   * Because the last 'paging info' argument is allowed to be omitted, using the getRuleExpression during evaluation
   * will need to have the parameter function call argument list updated to append a parameter for this situation.
   */
  static final class QueryRuleOptionalParamParse extends Parse {

    QueryRuleOptionalParamParse(Parse parse) {
      super(updateTree(parse.getParseTree()));
    }

    /**
     * Only a top-level function call gets the paging-info variable appended as an extra argument;
     * any other tree is kept unchanged.
     */
    private static Tree updateTree(Tree parseTree) {
      if (!(parseTree instanceof FunctionCall)) {
        return parseTree;
      }
      final FunctionCall fc = (FunctionCall) (parseTree);
      return fc.appendArgument(PAGING_INFO);
    }

  }

  /**
   * Holds the values that the Rule constructor reads directly from these fields; subclasses supply
   * the setters and build.
   */
  public static abstract class AbstractRuleBuilder<R extends Rule> {

    public static final String SYSTEM_KEY = "system";

    protected String name;
    protected String originalName;
    protected String uuid;
    protected Long contentId;
    protected String[] parameterNames;
    protected String[] originalParameterNames;
    protected Type[] parameterTypes;
    protected String functionCategory;
    protected RuleType type;
    protected boolean system;
    protected boolean isLambda;
    protected Id[] parameterIds;
    protected Parse parse;
    protected Value value;
    protected Expression ruleExpression;
    protected Expression metadataExpr;
    protected Expression asyncPlaceholderExpr;
    protected RuleMetadata ruleMetadata;
    protected String parentUuid;
    /**
     * When set, build generates the uuid instead of using the value from setUuid.
     */
    protected boolean autoCreateUuid = false;

    public abstract AbstractRuleBuilder<R> setName(String name);

    public abstract AbstractRuleBuilder<R> setOriginalName(String originalName);

    public abstract AbstractRuleBuilder<R> setUuid(String uuid);

    public abstract AbstractRuleBuilder<R> setContentId(Long contentId);

    public abstract AbstractRuleBuilder<R> setParameterNames(String... parameterNames);

    public abstract AbstractRuleBuilder<R> setFunctionCategory(String functionCategory);

    public abstract AbstractRuleBuilder<R> setParameterTypes(Long... parameterLongTypes);

    public abstract AbstractRuleBuilder<R> setParameterTypes(Type... parameterTypes);

    public abstract AbstractRuleBuilder<R> setType(RuleType type);

    public abstract AbstractRuleBuilder<R> setType(int internalType);

    public abstract AbstractRuleBuilder<R> setSystem(boolean system);

    public abstract AbstractRuleBuilder<R> setLambda(boolean isLambda);

    public abstract AbstractRuleBuilder<R> setParse(Parse parse);

    public abstract AbstractRuleBuilder<R> setValue(Value value);

    public abstract AbstractRuleBuilder<R> setMetadataExpr(Expression metadataExpr);

    public abstract AbstractRuleBuilder<R> setRuleExpression(Expression ruleExpression);

    public abstract AbstractRuleBuilder<R> setAsyncPlaceholderExpr(Expression asyncPlaceholderExpr);

    public abstract AbstractRuleBuilder<R> autoCreateUuid();

    public abstract R build();

    public RuleType getType() {
      return type;
    }
  }

  public static class RuleBuilder extends AbstractRuleBuilder<Rule> {

    public RuleBuilder() {
    }

    /**
     * Copies a rule's state, including derived state: the getters compute parameter ids, the parse
     * and the metadata if these are not built yet, and arrays are shared rather than copied. The
     * expression getters may hand back Expression.EMPTY for null expressions, and a query rule's
     * names already hold the paging info, so building again does not append it twice.
     */
    public RuleBuilder(final Rule fromRule) {
      this();
      this.name = fromRule.getName();
      this.originalName = fromRule.getOriginalName();
      this.uuid = fromRule.getUuid();
      this.contentId = fromRule.getContentId();
      this.parameterNames = fromRule.getParameterNames();
      this.originalParameterNames = fromRule.getOriginalParameterNames();
      this.parameterTypes = fromRule.getParameterTypes();
      this.functionCategory = fromRule.getFunctionCategory();
      this.type = fromRule.getType();
      this.system = fromRule.isSystem();
      this.parse = fromRule.getRuleExpressionParse();
      this.isLambda = fromRule.isLambda();
      this.parameterIds = fromRule.getParameterIds();
      this.value = fromRule.getValue();
      this.ruleExpression = fromRule.getRuleExpression();
      this.metadataExpr = fromRule.getMetadataExpr();
      this.asyncPlaceholderExpr = fromRule.getAsyncPlaceholderExpr();
      this.ruleMetadata = fromRule.getRuleMetadata();
      this.parentUuid = fromRule.getParentUuid();
    }

    /**
     * Builds a freeform lambda that is named and identified by lambdaName and parsed from the
     * lambda tree in the context's environment. Missing types default to one variant per name, and
     * names and types must then have equal lengths.
     */
    public static Rule buildLambda(final String lambdaName,
                                   final Tree lambda,
                                   final boolean isSystem,
                                   final String[] parameterNames,
                                   Type[] parameterTypes,
                                   final AppianScriptContext context) {
      PortablePreconditions.checkNotNull(lambdaName, "lambdaName must not be null");
      if (parameterTypes == null) {
        parameterTypes = new Type[parameterNames.length];
        for (int i = 0; i < parameterTypes.length; i++) {
          parameterTypes[i] = Type.VARIANT;
        }
      }
      PortablePreconditions.checkArgument(parameterNames.length == parameterTypes.length);
      return new RuleBuilder()
          .setOriginalName(lambdaName)
          .setName(lambdaName)
          .setLambda(true)
          .setUuid(lambdaName)
          .setSystem(isSystem)
          .setType(RuleType.FREEFORM)
          .setParameterNames(parameterNames)
          .setParameterTypes(parameterTypes)
          .setParse(ParseFactory.create(lambda, context.getExpressionEnvironment()))
          .build();
    }

    @Override
    public RuleBuilder setName(final String name) {
      this.name = name;
      return this;
    }

    @Override
    public RuleBuilder setOriginalName(final String originalName) {
      this.originalName = originalName;
      return this;
    }

    @Override
    public RuleBuilder setUuid(final String uuid) {
      this.uuid = uuid;
      return this;
    }

    @Override
    public RuleBuilder setContentId(final Long contentId) {
      this.contentId = contentId;
      return this;
    }

    @Override
    public RuleBuilder setParameterNames(final String... parameterNames) {
      // Clears any ids so that they are derived again from the new names.
      this.parameterNames = parameterNames;
      this.parameterIds = null;
      return this;
    }

    public RuleBuilder setOriginalParameterNames(final String... originalParameterNames) {
      this.originalParameterNames = originalParameterNames;
      return this;
    }

    @Override
    public RuleBuilder setParameterTypes(final Long... parameterLongTypes) {
      // Long type ids are converted to types and passed to the Type overload.
      setParameterTypes(Type.getType(parameterLongTypes));
      return this;
    }

    @Override
    public RuleBuilder setParameterTypes(final Type... parameterTypes) {
      this.parameterTypes = parameterTypes;
      return this;
    }

    @Override
    public RuleBuilder setFunctionCategory(String functionCategory) {
      this.functionCategory = functionCategory;
      return this;
    }

    @Override
    public RuleBuilder setType(final RuleType type) {
      this.type = type;
      return this;
    }

    @Override
    public RuleBuilder setType(final int internalType) {
      this.type = RuleType.getRuleType(internalType);
      return this;
    }

    @Override
    public RuleBuilder setSystem(final boolean system) {
      this.system = system;
      return this;
    }

    @Override
    public RuleBuilder setLambda(final boolean isLambda) {
      this.isLambda = isLambda;
      return this;
    }

    @Override
    public RuleBuilder setParse(final Parse parse) {
      this.parse = parse;
      return this;
    }

    @Override
    public RuleBuilder setValue(final Value value) {
      this.value = value;
      return this;
    }

    @Override
    public RuleBuilder setMetadataExpr(final Expression metadataExpr) {
      this.metadataExpr = metadataExpr;
      return this;
    }


    @Override
    public RuleBuilder setAsyncPlaceholderExpr(final Expression asyncPlaceholderExpr) {
      this.asyncPlaceholderExpr = asyncPlaceholderExpr;
      return this;
    }

    @Override
    public RuleBuilder setRuleExpression(final Expression ruleExpression) {
      this.ruleExpression = ruleExpression;
      return this;
    }

    @Override
    public RuleBuilder autoCreateUuid() {
      this.autoCreateUuid = true;
      return this;
    }

    @Override
    public Rule build() {
      // A missing name becomes the lower-cased original name. With autoCreateUuid, system rules
      // get a uuid derived from the system-domain id of the name, and other rules get a random
      // UUID followed by _ and the name, for example <random>_myrule; the name is therefore read
      // at this point.
      if (name == null && originalName != null) {
        name = originalName.toLowerCase();
      }

      if (autoCreateUuid) {
        uuid = system
            // Deterministic uuid for system rules
            ? Id.foldedUuidForSystemRule(new Id(Domain.SYS, name))
            // Random uuid followed by '_' and the rule name
            : UUID.randomUUID() + "_" + name;

      }
      return new Rule(this);
    }

    public RuleBuilder setParentUuid(String parentUuid) {
      this.parentUuid = parentUuid;
      return this;
    }
  }

  /**
   * One argument waiting to be evaluated and cast for a parameter, used by both the serial binding
   * and the parallel scheduler. keyword holds the parameter id, null for positional arguments, and
   * its key serves as the metric key.
   */
  public static final class SchedulableParameter implements Schedulable {

    private final Object arg;
    private final Type castType;
    private final int argumentNumber;
    private final Id keyword;
    private final Rule rule;
    private final String metricKey;
    private final boolean ignoreAsyncValueSignal;

    SchedulableParameter(Object arg, Type castType, int argumentNumber, Id keyword, Rule rule, boolean ignoreAsyncValueSignal) {
      this.arg = arg;
      this.castType = castType;
      this.argumentNumber = argumentNumber;
      this.keyword = keyword;
      this.rule = rule;
      this.ignoreAsyncValueSignal = ignoreAsyncValueSignal;

      metricKey = keyword == null ? null : keyword.getKey();
    }

    /**
     * Positional arguments extend the path by their position, keyword arguments by their key and
     * position.
     */
    EvalPath getEvalPathFor(EvalPath evalPathBase) {
      return metricKey == null
          ? evalPathBase.addPosition(argumentNumber)
          : evalPathBase.addKeyword(metricKey, argumentNumber);
    }

    Id getParameterId() {
      return keyword;
    }

    public String getMetricKey() {
      return metricKey;
    }

    private Type getCastType() {
      return castType;
    }

    boolean getignoreAsyncValueSignal() {
      return ignoreAsyncValueSignal;
    }

    /**
     * Evaluates like cast, but without parameter metrics or async handling: value arguments are
     * used as they are, trees go through evalTree, and then the result is cast with override
     * messages applied.
     */
    @Override
    public <T> Value<T> eval(final EvalPath evalPath, final AppianScriptContext context) throws ScriptException {
      final Value value = arg instanceof Value ? (Value) arg : evalTree(evalPath, castType, (Tree) arg, argumentNumber, keyword, context, rule);
      try {
        return castRuleParameter(castType, context, value, true);
      } catch (TypeCastException e) {
        final Tree tree = getRuleInputCastErrorOverride(rule, argumentNumber, keyword);
        if (tree == null) {
          throw e;
        } else {
          throw new FunctionException(getRuleInputCastErrorMessage(tree, value.getType(), context.getServiceContext()));
        }
      }
    }

    @Override
    public ResourceBoundCategory getResourceBoundCategory(AppianScriptContext context, EvalPath evalPath) {
      // if this SchedulableParameter was instantiated with a Value then it will never reference any IO
      if (arg instanceof Tree) {
        return ((Tree) arg).getResourceBoundCategory(context, evalPath);
      } else {
        return ResourceBoundCategory.NON_IO_BOUND;
      }
    }

    /**
     * A value argument never references IO; a tree reports its own category.
     */
    @Override
    public ResourceBoundCategory getResourceBoundCategory() {
      if (arg instanceof Tree) {
        return ((Tree) arg).getResourceBoundCategory();
      } else {
        return ResourceBoundCategory.NON_IO_BOUND;
      }
    }
  }
}
