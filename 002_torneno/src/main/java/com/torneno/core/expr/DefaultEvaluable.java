/*
 * Base class for functions the evaluator calls, bridging two calling conventions: one on internal
 * Value arrays with a script context, and one on TypedValue arrays with a service context. Each
 * public eval is final and calls its eval0. The default eval0 for each convention converts the
 * arguments and delegates to the other, so a subclass overrides one of them. Two instance flags
 * make the defaults throw INVALID_FUNCTION_IMPLEMENTATION when neither is overridden. The static
 * resolve methods map an Id to an Evaluable by trying rules, folded sys rules, types, built-in
 * functions, lambdas and front-end functions in that order. Per-domain tables switch these sources
 * on or off, and the hit is wrapped by ProjectionEvaluable.project. analyzeLiteral folds calls
 * whose arguments are all literal values during analysis.
 */
package com.torneno.core.expr;

import com.torneno.core.API;
import com.torneno.core.Structure;
import com.torneno.core.expr.bind.DiscoveryBindings;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.exceptions.UncheckedScriptException;
import com.torneno.core.expr.exceptions.WrappedEvalException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.ValueWithEvalPath;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.core.expr.rule.RuleType;
import com.torneno.core.expr.signal.Signal;
import com.torneno.core.expr.signal.SignalBuilder;
import com.torneno.core.expr.signal.SignalFactory;
import com.torneno.core.expr.tree.FunctionRepository;
import com.torneno.core.op.TypeEvaluable;
import com.torneno.core.structure.StructureValue;
import com.torneno.process.expression.ExpressionEvaluator;
import com.torneno.core.expr.portable.ServiceMatch;
import com.torneno.sail.ReevaluationMetrics;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.TypedValue;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class DefaultEvaluable<T> implements Serializable, Evaluable<T> {

  static final long serialVersionUID = 1L;
  /**
   * Resolve through our front end evaluation engine
   */
  private static final ExpressionEvaluator javaFrontEndEval = ExpressionEvaluator.getInstance();
  
  /**
   * Each table maps a Domain to whether one lookup source is searched: INT for built-in functions,
   * EXT for front-end functions, RUL for rules and TYP for types, while SYS feeds searchSystem.
   * For example, Domain.FN searches built-in and external functions but not rules or types, and
   * Domain.DEFAULT adds rules to those two.
   */
  private static final Map<Domain, Boolean> INT = new HashMap<Domain, Boolean>();
  private static final Map<Domain, Boolean> EXT = new HashMap<Domain, Boolean>();
  private static final Map<Domain, Boolean> RUL = new HashMap<Domain, Boolean>();
  private static final Map<Domain, Boolean> TYP = new HashMap<Domain, Boolean>();
  private static final Map<Domain, Boolean> SYS = new HashMap<Domain, Boolean>();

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
    RUL.put(Domain.FN, Boolean.FALSE);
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
    SYS.put(Domain.FN, Boolean.FALSE);
    SYS.put(Domain.EXT, Boolean.FALSE);
    SYS.put(Domain.INT, Boolean.FALSE);
    SYS.put(Domain.TYPE, Boolean.FALSE);
    SYS.put(Domain.CUSTOM, Boolean.FALSE);
    SYS.put(Domain.SYS, Boolean.TRUE);
  }

  protected String name;
  // Helper variables for determining which methods are overridden
  private boolean DEFAULT_CORE_IMPLEMENTATION;
  /**
   * This flag and the one above are per instance, are set by the default eval0 bodies and are
   * never cleared. Once both defaults have run on one instance, every later call through either
   * default throws.
   */
  private boolean DEFAULT_EXTERNAL_IMPLEMENTATION;

  /**
   * Result for domains missing from the rule, internal and external tables, whereas the type and
   * system lookups fall back to false instead.
   */
  private static final Boolean DEFAULT_EVALUABLE_SEARCH = true;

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
  public boolean supportsKeywords() {
    return true;
  }
  
  @Override
  public boolean supportsReferences() {
    return false;
  }
  
  @Override
  public ReevaluationMetrics.Kind getMetricsKind() {
    return ReevaluationMetrics.Kind.FUNCTION;
  }
  
  @Override
  public String getMetricsName() {
    return getName();
  }

  /**
   * @see Evaluable#eval(EvalPath, String[], Value[], AppianScriptContext)
   */
  @Override
  public final Value<T> eval(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext context) throws ScriptException {
    return eval0(evalPath, keywords, value, context);
  }

  /**
   * Default implementation that delegates to
   * {@link #eval0(EvalPath, String[], TypedValue[], ServiceContext, ExpressionEvaluationContext, ServiceMatch, AppianScriptContext)}.
   * Subclasses override one of the two eval0 methods.
   */
  protected Value<T> eval0(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext context) throws ScriptException {
    // Marks that this default ran. If the TypedValue default has also run on this instance,
    // neither eval0 is overridden and delegating would loop between them, so the call fails
    // instead.
    DEFAULT_CORE_IMPLEMENTATION = true;
    if (DEFAULT_EXTERNAL_IMPLEMENTATION) {
      throw new AppianRuntimeException(ErrorCode.INVALID_FUNCTION_IMPLEMENTATION, new Object[]{name, getClass().getName()});
    }
    int length = value.length;
    // convert to external representation prior to evaluation
    for (int i = 0; i < length; i++) {
      // The caller's array is overwritten with the external forms, which are converted using the
      // context's session.
      value[i] = value[i].external(context.getSession());
    }
    TypedValue[] params = new TypedValue[length];
    int i = 0; // Needs to be outside because it is used on error message
    try {
      for (; i < length; i++) {
          params[i] = API.valueToTypedValue(value[i]);
      }
    } catch (Exception e) {
      // i still holds the index of the failing argument, so a failure on the third argument shows
      // value[2] in the message.
      throw new ParseTreeException("Could not convert parameter: "+value[i],e);
    }
    TypedValue tv;
    try {
      // No ExpressionEvaluationContext is passed, and the script context fills both the
      // ServiceMatch parameter and the script context parameter.
      tv = eval0(evalPath, keywords, params, context.getServiceContext(), null, context, context);
    }
    catch (RuntimeException e) {
      throw new UncheckedScriptException(e);
    }
    catch (Exception e) {
      throw new WrappedEvalException(e);
    }
    try {
      return API.typedValueToValue(tv);
    } catch (Exception e) {
      throw new ParseTreeException("Could not convert result from function " + name, e);
    }
  }
  
  /**
   * @see com.torneno.core.expr.Evaluable#eval(EvalPath, String[], TypedValue[], ServiceContext, ExpressionEvaluationContext, ServiceMatch, AppianScriptContext)
   */
  @Override
  public final TypedValue eval(EvalPath evalPath, String[] keywords, TypedValue[] functionParameters, ServiceContext serviceContext,
      ExpressionEvaluationContext ctx, ServiceMatch serviceMatch, AppianScriptContext appianScriptContext) throws Exception {
    return eval0(evalPath, keywords, functionParameters, serviceContext, ctx, serviceMatch, appianScriptContext);
  }

  /**
   * Default implementation that delegates to {@link #eval0(EvalPath, String[], Value[], AppianScriptContext)}.
   * Subclasses override one of the two eval0 methods.
   */
  protected TypedValue eval0(EvalPath evalPath, String[] keywords, TypedValue[] functionParameters, ServiceContext serviceContext,
      ExpressionEvaluationContext ctx, ServiceMatch serviceMatch, AppianScriptContext appianScriptContext) throws Exception {
    // Mirror of the check in the Value-based default: this default throws when that default has
    // already run on this instance.
    DEFAULT_EXTERNAL_IMPLEMENTATION = true;
    if (DEFAULT_CORE_IMPLEMENTATION) {
      throw new AppianRuntimeException(ErrorCode.INVALID_FUNCTION_IMPLEMENTATION, new Object[]{name, getClass().getName()});
    }
    if (functionParameters == null) {
      // A null array is treated as a call with no arguments.
      functionParameters = new TypedValue[0];
    }
    int length = functionParameters.length;
    Value[] params = new Value[length];
    int i = 0; // Needs to be outside because it is used on error message
    try {
      for (; i < length; i++) {
          params[i] = API.typedValueToValue(functionParameters[i]);
      }
    } catch (Exception e) {
      throw new ParseTreeException("Could not convert parameter: "+functionParameters[i],e);
    }
    if (appianScriptContext == null) {
      // Without a script context a new one is built, named Evaluable.eval and carrying the given
      // service context, so the Value-based eval0 always receives a context.
      appianScriptContext = AppianScriptContextBuilder.init().build();
      appianScriptContext.setName("Evaluable.eval");
      appianScriptContext.setServiceContext(serviceContext);
    }
    //eval external but return internal
    return API.valueToTypedValue(eval0(evalPath, keywords, params, appianScriptContext));
  }

  @Override
  public boolean isCacheable() {
    return true;
  }

  public static Boolean searchInternal(Domain domain){
    Boolean internal = INT.get(domain);
    return internal == null? DEFAULT_EVALUABLE_SEARCH : internal;
  }

  public static Boolean searchExternal(Domain domain){
    Boolean external = EXT.get(domain);
    return external == null? DEFAULT_EVALUABLE_SEARCH : external;
  }

  public static Boolean searchRule(Domain domain){
    Boolean rule = RUL.get(domain);
    return rule == null? DEFAULT_EVALUABLE_SEARCH : rule;
  }

  /**
   * Unlike the three searches above, a domain absent from this table yields false.
   */
  public static Boolean searchType(Domain domain) {
    Boolean type = TYP.get(domain);
    return type == null? Boolean.FALSE : type;
  }

  public static Boolean searchSystem(Domain domain) {
    Boolean type = SYS.get(domain);
    return type == null? Boolean.FALSE : type;
  }

  public static Evaluable resolve(Id id, EvaluableProvider evaluableProvider) throws ParseTreeException {
    Domain domain = id.getDomain();
    // The flags come from the id's domain. For example, Domain.SYS turns all four off, which
    // leaves only the folded sys rule step able to match.
    return resolve(id, evaluableProvider, searchRule(domain), searchInternal(domain),
            searchExternal(domain), searchType(domain));
  }

  public static Evaluable resolve(Id id) throws ParseTreeException {
    // Without a provider, the lambda step is skipped.
    return resolve(id, null);
  }

  private static Evaluable resolve(Id id, EvaluableProvider evaluableProvider, boolean rule, boolean internal, boolean external, boolean type) throws ParseTreeException {
    Evaluable evaluable = resolveNonProjection(id,evaluableProvider,rule,internal,external,type);
    // Whatever the lookup found is passed through ProjectionEvaluable.project before it is
    // returned.
    return ProjectionEvaluable.project(id, evaluable);
  }

  private static Evaluable resolveNonProjection(Id id, EvaluableProvider evaluableProvider, boolean rule, boolean internal, boolean external, boolean type) throws ParseTreeException {
    String name = id.getKey();
    // A null or empty key fails before any lookup runs.
    if(name == null || name.length() == 0){
      throw new ParseTreeException("Invalid expression: missing function name");
    }

    Rule ruleFunction;
    Evaluable fn;
    // The first step that finds something wins. Lookup of a rule by name is skipped when the
    // domain's isEval is true.
    if(rule && !id.getDomain().isEval()){
      ruleFunction = RuleRepository.getRuleByName(name);
      if (ruleFunction!=null) {
        return ruleFunction;
      }
    }

    // Exception for folded sys domain rules; constants are not returned here.
    if (id.getDomain() == Domain.SYS && !id.getDomain().isEval()) {
      // This step ignores the RUL table, so SYS ids reach it even though searchRule(SYS) is false.
      // A constant rule found here is passed over and the lookup continues.
      ruleFunction = RuleRepository.getSysRuleByFoldedName(name);
      if (ruleFunction != null && ruleFunction.getType() != RuleType.CONSTANT) {
        return ruleFunction;
      }
    }

    if (type) {
      // Uses the original key rather than the key, and returns a TypeEvaluable without checking
      // the type, so when type is set the later steps never run.
      String qualifiedTypeName = id.getOriginalKey();
      Type targetType = Type.getType(qualifiedTypeName);
      return new TypeEvaluable<>(targetType);
    }

    if(internal){
      fn = FunctionRepository.getFunction(name);
      if(fn!=null){
        return fn;
      }
    }
    // This step comes after the built-in one. LAMBDA is missing from INT, so searchInternal gives
    // true for it, and a built-in function with the same name is chosen over the lambda.
    if (evaluableProvider != null && Domain.LAMBDA.equals(id.getDomain())) {
      fn = evaluableProvider.getLambda(id);
      if (fn != null) {
        return fn;
      }
    }
    // Any exception from the front-end lookup is swallowed, so the call ends in the Invalid
    // function error below as if nothing had been found.
    if(external){
      try{
        // Look up the Java native function on the front end.
        fn = javaFrontEndEval.resolve(name);
        if(fn!= null){
          return fn;
        }
      }catch(Exception e){} //NOSONAR
    }

    // The message lists the sources that were searched; for Domain.FN it reads "not available as
    // internal, external".
    StringBuilder sb = new StringBuilder();
    if(rule){
      sb.append("rule");
    }
    if(internal){
      if(sb.length() > 0){
        sb.append(", ");
      }
      sb.append("internal");
    }
    if(external){
      if(sb.length() > 0){
        sb.append(", ");
      }
      sb.append("external");
    }
    if(type) {
      if(sb.length() > 0){
        sb.append(", ");
      }
      sb.append("type");
    }

    if(sb.length() > 0){
      throw new ParseTreeException("Invalid function "+id+" (not available as "+sb+")");
    }
    // Reached when every flag is off, as for Domain.SYS when no folded sys rule was found.
    throw new ParseTreeException("Invalid function "+id+" (not available)");
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure ... body) throws ScriptException {
    // Falls back to Structure.unknown() whenever literal folding gives null.
    Structure result = analyzeLiteral(bindings, keywords, body);
    if (result != null) {
      return result;
    }
    return Structure.unknown();
  }

  @Override
  public StructureValue analyzeLiteral(StructureBindings bindings, String[] keywords, Structure ... body) throws ScriptException {
    try {
      for (Structure check : body) {
        // Returning null here skips evaluation as soon as one argument is not a plain value.
        if (!check.isValueOnly()) {
          return null;    //This way we don't have to create an error
        }
      }
      //If all of the parts are just literals, then we should be able to resolve this in compile time.
      Value[] values = new Value[body.length];
      for (int i = 0; i < body.length; i++) {
        values[i] = body[i].getValue();
      }
      // All arguments are literals, so the call is evaluated now with a fresh EvalPath and the
      // bindings' context. Any exception makes this method return null, and analyze then reports
      // an unknown structure.
      return new StructureValue(eval(EvalPath.init(), keywords, values, bindings.getAppianScriptContext()));
    } catch (Exception e) {
      return null;
    }
  }

  @Override
  public void discover(DiscoveryBindings bindings, String[] keywords, Tree... body) throws ScriptException {
    // By default a function adds nothing to the discovery bindings.
    return;
  }

  @Override
  public boolean hideFromTrace() {
    return false;
  }

  /**
   * An {@link Error} used to signal a switch to a projection function. To optimize the error, unlike a normal
   * {@link Error}, its stack trace is not filled in.
   */
  public static final class SwitchToProjection extends Error {
    /**
     * One preallocated instance is thrown by every signal call, so switching costs no allocation.
     */
    private static final SwitchToProjection switchToProjection = new SwitchToProjection();

    public static void signal() {
      throw switchToProjection;
    }

    private SwitchToProjection() {}

    @Override
    public synchronized Throwable fillInStackTrace() {
      return this;
    }

  }

  public Signal newSignal(SignalBuilder builder) throws ScriptException {
    return SignalFactory.newFunction(builder);
  }

  public static EvalPath appendEvaluableEvalPath(EvalPath evalPath, Evaluable<?> evaluable) {
    // With no reference passed, only the lambda branch of the next method can add to the path.
    return appendEvaluableReferenceEvalPath(evalPath, null, evaluable);
  }

  public static EvalPath appendEvaluableReferenceEvalPath(EvalPath evalPath, Value<?> evaluableReference, Evaluable<?> evaluable) {
    // A reference that carries its own eval path takes precedence over the evaluable. A lambda
    // evaluable adds its location, and anything else returns the path unchanged.
    if (evaluableReference instanceof ValueWithEvalPath) {
      return appendValueWithEvalPath(evalPath, (ValueWithEvalPath)evaluableReference);
    }
    if (evaluable instanceof LambdaEvaluable) {
      return appendLambdaEvalPath(evalPath, (LambdaEvaluable)evaluable);
    }
    return evalPath;
  }

  private static EvalPath appendValueWithEvalPath(EvalPath evalPath, ValueWithEvalPath evaluableReference) {
    return evalPath.addEvalPath(evaluableReference.getEvalPath());
  }

  private static EvalPath appendLambdaEvalPath(EvalPath evalPath, LambdaEvaluable lambda) {
    return evalPath.addEvalPath(lambda.getLocation());
  }

}
