/*
 * Base class for evaluable functions, and a static resolver that turns an id or value into an
 * Evaluable. An evaluation enters through either public eval overload, and each one delegates to
 * its own eval0. A subclass overrides one eval0 form, either Value-based or typed-value-based, and
 * the other default converts arguments and results and forwards to it. Name resolution uses five
 * per-domain tables to decide which sources to search: rules, internal functions, external
 * functions, types and system functions. It then checks them in a fixed order, falls back to a
 * lambda held in the context, and wraps the found Evaluable through ProjectionEvaluable.project.
 */
package com.torneno.core.expr;

import com.torneno.core.API;
import com.torneno.core.Structure;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.discovery.DiscoveryBindings;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.exceptions.UncheckedScriptException;
import com.torneno.core.expr.exceptions.WrappedEvalException;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.monitoring.CallSiteInfo;
import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.portable.ServiceMatch;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.ValueWithEvalPath;
import com.torneno.core.expr.portable.repository.FunctionRepository;
import com.torneno.core.expr.rule.PluginComponentRule;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.core.expr.rule.RuleType;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.core.op.TypeEvaluable;
import com.torneno.core.structure.StructureValue;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.tracing.CloseableSpan;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

@SuppressWarnings({
    "rawtypes",
    "serial"
})
public abstract class DefaultEvaluable<T> implements Serializable, Evaluable<T>, CapableOfCreatingCallSiteInfo {

  static final long serialVersionUID = 1L;

  // Per-domain switch for the internal-function search, read by searchInternal; a domain missing
  // from the map counts as true through DEFAULT_EVALUABLE_SEARCH.
  final private static Map<Domain, Boolean> INT = new HashMap<>();
  // Per-domain switch for the external (portable) function search; with INT, Domain.FN and
  // Domain.DEFAULT enable both, while Domain.EXT enables only external and Domain.INT only
  // internal.
  final private static Map<Domain, Boolean> EXT = new HashMap<>();
  // Per-domain switch for the rule repository search; Domain.CONS is enabled only here, so
  // constants resolve through rule lookup alone.
  final private static Map<Domain, Boolean> RUL = new HashMap<>();
  // Per-domain switch for type resolution; only Domain.TYPE maps to true, and searchType treats a
  // missing domain as false.
  final private static Map<Domain, Boolean> TYP = new HashMap<>();
  // Per-domain switch for system lookup by full id; only Domain.FN and Domain.SYS map to true, and
  // a missing domain counts as false.
  final private static Map<Domain, Boolean> SYS = new HashMap<>();

  protected String name;
  private Id id;
  // Set once the default Value-based eval0 has run on this instance; if the typed default later
  // finds it set, neither overload was overridden, so it throws instead of recursing.
  private boolean DEFAULT_CORE_IMPLEMENTATION;
  // Set once the default typed eval0 has run; the Value-based default checks it for the same
  // reason, so the two defaults cannot call each other endlessly.
  private boolean DEFAULT_EXTERNAL_IMPLEMENTATION;

  // Caches the id used for call metrics, so the function repository lookup is not repeated on
  // every call once it returns a non-null id.
  private final AtomicReference<Id> metricsIdRef = new AtomicReference<>();

  // Fallback for the rule, internal and external tables when a domain has no entry; it makes
  // unknown domains searchable in those three sources.
  private static final Boolean DEFAULT_EVALUABLE_SEARCH;

  static {
    INT.put(Domain.DEFAULT, Boolean.TRUE);
    INT.put(Domain.RULE, Boolean.FALSE);
    INT.put(Domain.CONS, Boolean.FALSE);
    INT.put(Domain.FN, Boolean.TRUE);
    INT.put(Domain.EXT, Boolean.FALSE);
    INT.put(Domain.INT, Boolean.TRUE);
    INT.put(Domain.TYPE, Boolean.FALSE);
    INT.put(Domain.CUSTOM, Boolean.FALSE);
    INT.put(Domain.SYS, Boolean.FALSE);

    EXT.put(Domain.DEFAULT, Boolean.TRUE);
    EXT.put(Domain.RULE, Boolean.FALSE);
    EXT.put(Domain.CONS, Boolean.FALSE);
    EXT.put(Domain.FN, Boolean.TRUE);
    EXT.put(Domain.EXT, Boolean.TRUE);
    EXT.put(Domain.INT, Boolean.FALSE);
    EXT.put(Domain.TYPE, Boolean.FALSE);
    EXT.put(Domain.CUSTOM, Boolean.FALSE);
    EXT.put(Domain.SYS, Boolean.FALSE);

    RUL.put(Domain.DEFAULT, Boolean.TRUE);
    RUL.put(Domain.RULE, Boolean.TRUE);
    RUL.put(Domain.CONS, Boolean.TRUE);
    RUL.put(Domain.FN, Boolean.TRUE);
    RUL.put(Domain.EXT, Boolean.FALSE);
    RUL.put(Domain.INT, Boolean.FALSE);
    RUL.put(Domain.TYPE, Boolean.FALSE);
    RUL.put(Domain.CUSTOM, Boolean.FALSE);
    RUL.put(Domain.SYS, Boolean.FALSE);

    TYP.put(Domain.DEFAULT, Boolean.FALSE);
    TYP.put(Domain.RULE, Boolean.FALSE);
    TYP.put(Domain.CONS, Boolean.FALSE);
    TYP.put(Domain.FN, Boolean.FALSE);
    TYP.put(Domain.EXT, Boolean.FALSE);
    TYP.put(Domain.INT, Boolean.FALSE);
    TYP.put(Domain.TYPE, Boolean.TRUE);
    TYP.put(Domain.CUSTOM, Boolean.FALSE);
    TYP.put(Domain.SYS, Boolean.FALSE);

    SYS.put(Domain.DEFAULT, Boolean.FALSE);
    SYS.put(Domain.RULE, Boolean.FALSE);
    SYS.put(Domain.CONS, Boolean.FALSE);
    SYS.put(Domain.FN, Boolean.TRUE);
    SYS.put(Domain.EXT, Boolean.FALSE);
    SYS.put(Domain.INT, Boolean.FALSE);
    SYS.put(Domain.TYPE, Boolean.FALSE);
    SYS.put(Domain.CUSTOM, Boolean.FALSE);
    SYS.put(Domain.SYS, Boolean.TRUE);

    DEFAULT_EVALUABLE_SEARCH = true;
  }

  public DefaultEvaluable(String name) {
    this.name = name;
  }

  public DefaultEvaluable() {
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }

  @Override
  public void setId(Id id) {
    this.id = id;
  }

  @Override
  public boolean supportsKeywords() {
    return true;
  }

  /*
   * Keywords are required when an Evaluable must be called with named arguments.
   */
  @Override
  public boolean requiresKeywords() {
    return false;
  }

  @Override
  public boolean supportsReferences(){
    return false;
  }

  @Override
  public ReevaluationMetrics.Kind getMetricsKind() {
    return ReevaluationMetrics.Kind.FUNCTION;
  }

  @Override
  public String getMetricsName() {
    // An id assigned through setId takes precedence over the plain name, so metrics and tracing
    // report the id's name when one exists.
    return id != null ? id.getName() : getName();
  }

  /**
   * @return the cached metrics id; computed by the supplier while none has been found
   */
  public Id getMetricsId(final Supplier<Id> supplier) {
    // A null result from the supplier leaves the reference empty, so the supplier is asked again
    // on the next call; under contention updateAndGet may also run it more than once.
    return metricsIdRef.updateAndGet(id -> id != null ? id : supplier.get());
  }

  @Override
  public final Value<T> eval(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext context) throws ScriptException {
    final FunctionCallProductMetricService functionCallProductMetricService =
            context.getExpressionEnvironment().getFunctionCallProductMetricService();

    // Call counting happens only when both the context and the metrics service allow it, and it
    // runs before evaluation, so a call that later throws is still counted.
    if (context.areFunctionCallProductMetricsEnabled() && functionCallProductMetricService.shouldCaptureProductMetrics()) {
      final Id metricsId = getMetricsId(() -> context.getExpressionEnvironment().getFunctionRepository().idOf(this));

      if (metricsId != null) {
        // The system-rule flag is true when there is no eval path or the path is inside a system
        // rule; CalledParameters receives the positional count and keywords alongside the
        // function's declared keywords.
        functionCallProductMetricService.countFunctionCall(metricsId.getName(), isSystemOnly(),
            evalPath == null || evalPath.isInsideSysRule(),
            CalledParameters.construct(value.length, keywords, getKeywords(), supportsDynamicKeywords()));
      }
    }

    final String metricsName = getMetricsName();
    // A span is opened only when the lowercased metrics name appears in the path's traced rules;
    // for example, a function named "Sum" is traced when "sum" is in that set. The span closes
    // when eval0 returns or throws.
    if ((metricsName != null) && evalPath != null && evalPath.getTracedRules().contains(metricsName.toLowerCase())) {
      try (CloseableSpan span = context.getExpressionEnvironment().getTracer().createCloseableSpan(metricsName)){
        return eval0(evalPath, keywords, value, context);
      }
    } else {
      return eval0(evalPath, keywords, value, context);
    }
  }

  // Default for subclasses that implement only the typed eval0: arguments are converted to typed
  // values, the typed overload is called, and its result is converted back.
  protected Value<T> eval0(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext context) throws ScriptException {
    // default external implementation
    DEFAULT_CORE_IMPLEMENTATION = true;
    // Reaching here after the typed default has already run means neither eval0 is overridden, so
    // a runtime exception with INVALID_FUNCTION_IMPLEMENTATION is raised naming the function and
    // class.
    if (DEFAULT_EXTERNAL_IMPLEMENTATION) {
      throw new AppianRuntimeException(ErrorCode.INVALID_FUNCTION_IMPLEMENTATION, name, getClass().getName());
    }

    int length = value.length;

    for (int i = 0; i < length; i++) {
      // The caller's array is overwritten in place with each argument's external form for the
      // current session, before typed conversion.
      value[i] = value[i].external(context.getSession());
    }

    // The typed array comes from the environment's thunk, so it has the array type the typed eval0
    // expects.
    PortableTypedValue[] params = context.getExpressionEnvironment().getThunk().newTypedValueArray(length);
    for (int i = 0; i < length; i++) {
      try {
        params[i] = API.valueToTypedValue(value[i]);
      } catch (Exception e) {
        throw new ParseTreeException("Could not convert parameter: " + value[i], e);
      }
    }
    PortableTypedValue tv;
    try {
      // The script context is passed as the service match and as the script context, with a null
      // evaluation context. Unchecked failures are wrapped as UncheckedScriptException and checked
      // ones as WrappedEvalException, so callers see only ScriptException types.
      tv = eval0(evalPath, keywords, params, context.getServiceContext(), null, context, context);
    } catch (RuntimeException e) {
      throw new UncheckedScriptException(e);
    } catch (Exception e) {
      throw new WrappedEvalException(e);
    }
    try {
      return API.typedValueToValue(tv);
    } catch (Exception e) {
      throw new ParseTreeException("Could not convert result from function " + name, e);
    }
  }

  @Override
  public final PortableTypedValue eval(EvalPath evalPath,
      String[] keywords,
      PortableTypedValue[] functionParameters,
      ServiceContext serviceContext,
      ExpressionEvaluationContext ctx,
      ServiceMatch serviceMatch,
      AppianScriptContext appianScriptContext) throws Exception {
    return eval0(evalPath, keywords, functionParameters, serviceContext, ctx, serviceMatch, appianScriptContext);
  }

  // Default for subclasses that implement only the Value-based eval0: typed parameters are
  // converted to Values, a script context is built if none was given, and the Value result is
  // converted back to a typed value.
  protected PortableTypedValue eval0(EvalPath evalPath,
      String[] keywords,
      PortableTypedValue[] functionParameters,
      ServiceContext serviceContext,
      ExpressionEvaluationContext ctx,
      ServiceMatch serviceMatch,
      AppianScriptContext appianScriptContext) throws Exception {
    // default core ThunkFunction implementation
    DEFAULT_EXTERNAL_IMPLEMENTATION = true;
    // The mirror of the guard in the Value-based default; together the two flags catch a subclass
    // that overrides neither eval0.
    if (DEFAULT_CORE_IMPLEMENTATION) {
      throw new AppianRuntimeException(ErrorCode.INVALID_FUNCTION_IMPLEMENTATION, name, getClass().getName());
    }

    // A null parameter array is treated as zero arguments, using an empty array from the thunk.
    if (functionParameters == null) {
      functionParameters = appianScriptContext.getExpressionEnvironment().getThunk().newTypedValueArray(0);
    }

    int length = functionParameters.length;
    Value[] params = new Value[length];

    for (int i = 0; i < length; i++) {
      try {
        params[i] = API.typedValueToValue(functionParameters[i]);
      } catch (Exception e) {
        throw new ParseTreeException("Could not convert parameter: " + functionParameters[i], e);
      }
    }

    // Without a script context, a fresh top-level one is built, named "Evaluable.eval", and bound
    // to the given service context, so the Value-based eval0 always receives a context.
    if (appianScriptContext == null) {
      appianScriptContext = AppianScriptContextBuilder.init().buildTop();
      appianScriptContext.setName("Evaluable.eval");
      appianScriptContext.setServiceContext(serviceContext);
    }

    return API.valueToTypedValue(eval0(evalPath, keywords, params, appianScriptContext));
  }

  /**
   * Specifies whether it is safe for the function repository to store this
   * Evaluable in its caches. Defaults to true.
   *
   * @return whether it is safe for the function repository to cache this
   *         Evaluable
   */
  @Override
  public boolean isCacheable() {
    return true;
  }

  // Looks up the internal-search flag for a domain. For example, Domain.RULE gives false, while a
  // domain with no table entry gives true.
  public static Boolean searchInternal(Domain domain) {
    Boolean internal = INT.get(domain);
    return internal == null ? DEFAULT_EVALUABLE_SEARCH : internal;
  }

  public static Boolean searchExternal(Domain domain) {
    Boolean external = EXT.get(domain);
    return external == null ? DEFAULT_EVALUABLE_SEARCH : external;
  }

  public static Boolean searchRule(Domain domain) {
    Boolean rule = RUL.get(domain);
    return rule == null ? DEFAULT_EVALUABLE_SEARCH : rule;
  }

  // Unlike the rule, internal and external lookups, a domain missing from the type or system table
  // is never searched, because the fallback here is false.
  public static Boolean searchType(Domain domain) {
    Boolean type = TYP.get(domain);
    return type == null ? Boolean.FALSE : type;
  }

  public static Boolean searchSystem(Domain domain) {
    Boolean system = SYS.get(domain);
    return system == null ? Boolean.FALSE : system;
  }

  // Control-flow signal thrown through signal(). Because it extends Error, handlers that catch
  // Exception let it pass. Every throw reuses one shared instance.
  public static final class SwitchToProjection extends Error {

    private static final SwitchToProjection signal = new SwitchToProjection();

    public static void signal() { throw signal; }

    private SwitchToProjection() { }

    //Shared static instance, suppress building the stack trace.
    @Override public synchronized Throwable fillInStackTrace() { return this; }

  }

  /**
   * @return whether the value is a non-null id reference, type, datatype or lambda
   */
  public static boolean isEvaluable(Value value) {
    if (Value.isNull(value)) {
      return false;
    }
    // Only ID_REFERENCE, TYPE, DATATYPE and LAMBDA values count; any other type, or a null value,
    // is not evaluable.
    Type t = value.getType();
    return Type.isOneOf(t, Type.ID_REFERENCE, Type.TYPE, Type.DATATYPE, Type.LAMBDA);
  }

  /**
   * @return the Evaluable the value refers to, or null if the value is not evaluable
   */
  public static Evaluable resolve(Value value, AppianScriptContext context) {
    if (!isEvaluable(value)) {
      return null;
    }
    // A type value resolves through its qualified datatype name, and a datatype value first maps
    // its numeric id to a Type and then uses the datatype's plain name. Both become Domain.TYPE
    // ids, which enable only the type search, so they yield a TypeEvaluable.
    Type t = value.getType();
    if (Type.ID_REFERENCE.equals(t)) {
      return resolve((Id)value.getValue(), context);
    } else if (Type.TYPE.equals(t)) {
      Type type = (Type)value.getValue();
      Id typeEvaluable = new Id(Domain.TYPE, type.getDatatype().getQualifiedName().toString());
      return resolve(typeEvaluable, context);
    } else if (Type.DATATYPE.equals(t)) {
      Long typeId = (Long)value.getValue();
      Type type = Type.getType(typeId);
      Id typeEvaluable = new Id(Domain.TYPE, type.getDatatype().getName());
      return resolve(typeEvaluable, context);
    } else if (Type.LAMBDA.equals(t)) {
      return (LambdaEvaluable)value.getValue();
    }
    return null;
  }

  public static Evaluable resolve(Id id, AppianScriptContext context) throws ParseTreeException {
    return resolve(id, context, FunctionRepository.SearchMode.PUBLIC);
  }

  // Turns the id's domain into the five search flags. For example, Domain.FN gives rule, internal,
  // external and system true and type false, and Domain.SYS gives only system true.
  public static Evaluable resolve(Id id, AppianScriptContext context, FunctionRepository.SearchMode searchMode) throws ParseTreeException {
    Domain domain = id.getDomain();
    return resolve(id, context, searchRule(domain), searchInternal(domain),
        searchExternal(domain), searchType(domain), searchSystem(domain), searchMode);
  }

  private static Evaluable resolve(Id id, AppianScriptContext context, boolean rule,
      boolean internal, boolean external, boolean type, boolean system, FunctionRepository.SearchMode searchMode) throws ParseTreeException {
    Evaluable f = resolveNonProjection(id, context, rule, internal, external, type, system, searchMode);
    // Every resolution through this path goes through ProjectionEvaluable.project with the
    // original id, so callers receive that method's result rather than the raw lookup.
    return ProjectionEvaluable.project(id, f);
  }

  /**
   * Resolves without projection, searching public functions.
   */
  protected static Evaluable resolveNonProjection(Id id, AppianScriptContext context,
      boolean rule, boolean internal, boolean external, boolean type, boolean system) throws ParseTreeException {
    return resolveNonProjection(id, context, rule, internal, external, type, system, FunctionRepository.SearchMode.PUBLIC);
  }

  // Sources are tried in this order: rule repository, type, function repository, a lambda stored
  // in the context under the id, then the external evaluator. The first hit wins, and if nothing
  // is found the method throws.
  private static Evaluable resolveNonProjection(Id id, AppianScriptContext context,
    boolean rule, boolean internal, boolean external, boolean type, boolean system, FunctionRepository.SearchMode searchMode) throws ParseTreeException {
    String name = id.getKey();
    if (name == null || name.length() == 0) {
      throw new ParseTreeException("Invalid expression: missing function name");
    }
    RuleRepository rr = context.getExpressionEnvironment().getRuleRepository();
    // A rule is accepted only if, under a system search, it is not a constant, and, for eval
    // domains, it is a plugin component rule. Otherwise the search goes on to the other sources.
    if (rule || system) {
      Rule ruleFunction = rr.getRuleById(id);
      if (ruleFunction != null && (!system || ruleFunction.getType() != RuleType.CONSTANT) &&
          (!id.getDomain().isEval() || PluginComponentRule.isPluginComponentRule(ruleFunction))) {
        return ruleFunction;
      }
    }
    // A type search always returns here, using the id's original key; later sources are never
    // consulted for type domains.
    if (type) {
      String qualifiedTypeName = id.getOriginalKey();
      Type targetType = Type.getType(qualifiedTypeName);
      return new TypeEvaluable<>(targetType);
    }

    // System search looks functions up by the whole id, while internal search uses only the key.
    // Because of the else-if, Domain.FN (system and internal both true) uses the id-based lookup
    // only.
    if (system) {
      Evaluable fn = context.getExpressionEnvironment().getFunctionRepository().getFunction(id, searchMode);
      if (fn != null) {
        return fn;
      }
    } else if (internal) {
      Evaluable fn = context.getExpressionEnvironment().getFunctionRepository().getFunction(name, searchMode);
      if (fn != null) {
        return fn;
      }
    }

    // A lambda bound in the context under this id is used before external lookup, and even when
    // every search flag is false.
    Value value = context.getAttributeOrNull(id);
    if (!Value.isNull(value) && Type.LAMBDA.equals(value.getType())) {
      return (LambdaEvaluable)value.getValue();
    }

    // Any exception from the external evaluator is swallowed, so a lookup failure leads to the
    // generic "Invalid function" error below.
    if (external) {
      try {
        Evaluable fn = context.getExpressionEnvironment().getPortableFunctionEvaluator().resolve(name);
        if (fn != null) {
          return fn;
        }
      } catch(Exception e) {
        // failures of the external lookup are ignored
      }
    }

    // The message lists only the rule, internal and external sources that were enabled. For
    // example, Domain.FN reports "rule, internal, external", while Domain.SYS and Domain.TYPE
    // report plain "not available".
    StringBuilder sb = new StringBuilder();
    if (rule) {
      sb.append("rule");
    }
    if (internal) {
      if (sb.length() > 0) {
        sb.append(", ");
      }
      sb.append("internal");
    }
    if (external) {
      if (sb.length() > 0) {
        sb.append(", ");
      }
      sb.append("external");
    }
    if (sb.length() > 0) {
      throw new ParseTreeException("Invalid function " + id + " (not available as " + sb + ")");
    }
    throw new ParseTreeException("Invalid function " + id + " (not available)");
  }

  /**
   * For a description of this method, see {@link Evaluable#analyze(StructureBindings, String[], Structure...)}.
   *
   * @param bindings
   * @param keywords
   * @param body
   * @return the literal structure of body if it can be computed; {@link Structure#unknown()} if not
   * @throws ScriptException
   */

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) throws ScriptException {
    // A null from analyzeLiteral, meaning no literal could be computed, becomes
    // Structure.unknown(), so callers always receive a Structure.
    Structure result = analyzeLiteral(bindings, keywords, body);
    return result != null ? result : Structure.unknown();
  }

  /**
   * Default implementation checks if body is all {@link Value}-backed {@link Structure}s. If so, it evaluates
   * based on those values. Otherwise, it returns null, indicating there is no literal Value to be contributed
   * by this node to the AST.
   */

  @Override
  public StructureValue analyzeLiteral(StructureBindings bindings, String[] keywords, Structure... body) throws ScriptException {
    try {
      // Evaluation at analysis time happens only when every argument structure is value-only; a
      // single non-literal argument gives null.
      for (Structure check : body) {
        if (!check.isValueOnly()) {
          return null;
        }
      }
      Value[] values = new Value[body.length];
      for (int i = 0; i < body.length; i++) {
        values[i] = body[i].getValue();
      }
      // Runs the full public eval with a fresh eval path and the bindings' script context. Any
      // failure, including a ScriptException, is caught below and reported as no literal.
      return new StructureValue(eval(EvalPath.init(), keywords, values, bindings.getAppianScriptContext()));
    } catch (Exception e) {
      // Literal value unknown
    }
    return null;
  }

  @Override
  public void discover(DiscoveryBindings bindings, String[] keywords, Tree... body) throws ScriptException {
    /*
     * Do nothing.
     */

  }

  public static EvalPath appendEvaluableEvalPath(EvalPath evalPath, Evaluable<?> evaluable) {
    return appendEvaluableReferenceEvalPath(evalPath, null, evaluable);
  }

  // A reference that carries its own eval path takes precedence over a lambda's location. For
  // other evaluables the path is returned unchanged.
  public static EvalPath appendEvaluableReferenceEvalPath(EvalPath evalPath, Value<?> evaluableReference,
      Evaluable<?> evaluable) {
    if (evaluableReference instanceof ValueWithEvalPath) {
      return appendValueWithEvalPath(evalPath, (ValueWithEvalPath)evaluableReference);
    } else if (evaluable instanceof LambdaEvaluable) {
      return appendLambdaEvalPath(evalPath, (LambdaEvaluable)evaluable);
    } else {
      return evalPath;
    }
  }

  private static EvalPath appendValueWithEvalPath(EvalPath evalPath, ValueWithEvalPath evaluableReference) {
    // An id reference appends its key as a keyword; any other value with an eval path appends that
    // stored path.
    if (evaluableReference.getType().equals(Type.ID_REFERENCE)) {
      return evalPath.addKeyword(((Id)evaluableReference.getValue()).getKey());
    } else {
      return evalPath.addEvalPath(evaluableReference.getEvalPath());
    }
  }

  private static EvalPath appendLambdaEvalPath(EvalPath evalPath, LambdaEvaluable lambda) {
    return evalPath.addEvalPath(lambda.getLocation());
  }

  /**
   * Returns the memoized ResourceBoundCategory for the eval path, defaulting to NON_IO_BOUND.
   */
  @Override
  public final ResourceBoundCategory getResourceBoundCategory(AppianScriptContext appianScriptContext, EvalPath evalPath) {
    // Returns the category memoized for this context and eval path, falling back to NON_IO_BOUND
    // when none is stored.
    return ResourceBoundCategory.getResourceBoundCategoryOrMemoized(appianScriptContext, evalPath,
        ResourceBoundCategory.NON_IO_BOUND);
  }

  /**
   * If a Function is IO bound regardless of implementation, override this method to provide result without having to traverse evalPath
   */
  @Override
  public ResourceBoundCategory getResourceBoundCategory() {
    return ResourceBoundCategory.NON_IO_BOUND;
  }

  @Override
  public CallSiteInfo createCallSiteInfo(AppianScriptContext context, EvalPath evalPath) {
    // Builds call-site info for the given context and path, passing -1 as the third argument.
    return new CallSiteInfo(context, evalPath, -1);
  }

  @Override
  public boolean hideFromTrace() {
    return false;
  }

}
