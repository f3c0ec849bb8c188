/*
 * Implements the eval special function. Every argument before the last is named by a
 * domain-qualified keyword and evaluated in the caller's context to build bindings. The last
 * argument is then evaluated, and if it yields a parse tree, that tree is run with those bindings
 * in a child of its own lexical context. Evaluation repeats while each result is again a parse
 * tree, and the final value is cast to the last tree's cast type. Subclasses hook in through
 * getFnName, getBindings, getKeywords, getExpressionToEvaluate and evalTarget.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.configuration.ParallelKeys;
import com.torneno.core.data.ContextReference;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.AppianScriptContextObjectCache;
import com.torneno.core.expr.AppianScriptContextTop;
import com.torneno.core.expr.Capability;
import com.torneno.core.expr.DelayedWriteContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.LiteralObjectReferenceMetrics;
import com.torneno.core.expr.ObjectCacheKey;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.calendar.PortableWorkingCalendar;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.monitoring.CallSiteInfo;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.validation.ValidationLifeCycle;
import com.torneno.core.expr.reaction.ExternalSideEffect;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.tree.performancelog.PagePerformanceLogRowHolder;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

public class Eval extends SpecialFunction {
  public static final String FN_NAME = "eval";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  /**
   * Marker compared by identity in getEffectiveContext: a tree whose lexical context is this
   * object is run under the calling context instead. Every override in SentinelContext throws, so
   * the marker itself must never be used as a working context.
   */
  public static final AppianScriptContext UNSAFE_EVALUATE_EXPRESSION_IN_PARENT_CONTEXT = new SentinelContext();

  /**
   * Gives the parser a way to build Eval nodes either with default source and arguments or from
   * parsed source, id and args.
   */
  public static SpecialFactory getSpecialFactory() {
    return new SpecialFactory() {
      @Override
      public SpecialFunction newInstance() {
        return new Eval();
      }

      @Override
      public SpecialFunction newInstance(TokenText source, Id id, Args args) {
        return new Eval(source, id, args);
      }
    };
  }

  public Eval() {
    this(new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  /**
   * Built with no lexical eval path or context; defer0 is what attaches them.
   */
  public Eval(TokenText source, Id id, Args args) {
    this(null, null, source, id, args);
  }

  protected Eval(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  protected Eval(Eval copy, Type castType) {
    super(copy, castType);
  }

  protected Eval(Eval copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public Eval withChildren(Tree[] body) {
    return new Eval(this, body);
  }

  /**
   * Returns the same instance when the cast type is unchanged, so callers can rely on identity to
   * detect that nothing changed.
   */
  @Override
  public Eval withCastType(Type castType) {
    if (sameCastType(castType)) {
      return this;
    }
    return new Eval(this, castType);
  }

  /**
   * Captures the lexical eval path and context in a new node that reuses this node's source, id
   * and args.
   */
  @Override
  protected Eval defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new Eval(lexicalEvalPath, lexicalContext, source, id, args);
  }

  @Override
  public final Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
    // Requires at least one argument, since the last one is always the expression to evaluate.
    checkBody(body);

    // Bindings are evaluated before the target expression, so binding errors surface first and
    // bindings are not re-evaluated on later loop passes.
    AppianBindings bindings = getBindings(evalPath, context, body);

    Value bodyValue = getExpressionToEvaluate(body, evalPath.addKeyword(getFnName()), context);

    // If the last argument does not dereference to a parse tree, its value is returned directly,
    // with no bindings applied and no cast.
    Value target = bodyValue.dereference().getRuntimeValue();
    if (!Type.PARSE_TREE.equals(target.getType())) {
      return target;
    }

    // Receives the original evalPath, not the keyword-extended one, so the target's path is built
    // from the caller's path plus the tree's lexical path.
    return eval(evalPath, target, bindings, context);
  }

  /**
   * By default the expression is the last argument, evaluated once under the caller's context with
   * the eval keyword added to the path.
   */
  protected Value getExpressionToEvaluate(Tree[] body, EvalPath evalPath,
      AppianScriptContext context) throws ScriptException {
    int expressionIndex = body.length - 1;
    return body[expressionIndex].eval(evalPath, context);
  }

  protected String getFnName() {
    return FN_NAME;
  }

  /**
   * Loops because running a tree can itself produce another parse tree. For example, if tree A
   * returns tree B and B returns 5, then B runs with the same bindings and 5 is cast to B's cast
   * type.
   */
  private Value eval(EvalPath baseEvalPath, Value target, AppianBindings fvBindings,
      AppianScriptContext parentContext) throws ScriptException {
    ReevaluationMetrics metrics = parentContext.getExpressionEnvironment().getReevaluationMetrics();
    Value currentTarget = target;
    while (true) {
      if (!Type.PARSE_TREE.equals(currentTarget.getType())) {
        return currentTarget;
      }
      Tree tree = (Tree)currentTarget.getValue();

      // Recomputed on each pass because every tree carries its own lexical context.
      AppianScriptContext effectiveContext = getEffectiveContext(tree, fvBindings, parentContext);
      Value result = eval(baseEvalPath, tree, effectiveContext, metrics);
      currentTarget = result.dereference().getRuntimeValue();
      if (!Type.PARSE_TREE.equals(currentTarget.getType())) {
        // Casts the raw result rather than its dereferenced form, which keeps references intact
        // where the cast allows.
        return Rule.castRuleParameter(tree.getCastType(), effectiveContext, result, true);
      }
    }
  }

  /**
   * Wraps a single tree run so the reevaluation depth counter is adjusted around it.
   */
  private Value eval(final EvalPath baseEvalPath, final Tree tree, final AppianScriptContext effectiveContext,
      final ReevaluationMetrics reevaluationMetrics) throws ScriptException {
    // Trees written outside a system rule run with the depth counter reset to zero. The saved
    // value is restored in the finally block even when evaluation throws.
    boolean requiredToHideInternals = !tree.getLexicalEvalPath().isInsideSysRule();
    int systemOrHideInternalsDepth = 0;
    if (requiredToHideInternals) {
      // reset the depth to zero while the target is evaluated and restore it afterwards
      systemOrHideInternalsDepth = reevaluationMetrics.getSystemOrHideInternalsDepth();
      reevaluationMetrics.setSystemOrHideInternalsDepth(0);
    }
    try {
      return evalTarget(baseEvalPath, tree, effectiveContext);
    } finally {
      if (requiredToHideInternals) {
        reevaluationMetrics.setSystemOrHideInternalsDepth(systemOrHideInternalsDepth);
      }
    }
  }

  /*
   * evaluates the target tree along its lexical eval path under the effective context
   */
  protected Value evalTarget(final EvalPath baseEvalPath, final Tree tree,
      final AppianScriptContext effectiveContext) throws ScriptException {
    final EvalPath lexicalEvalPath = tree.getLexicalEvalPath();
    // Appends the tree's lexical eval path to the caller's path so that path segments inside the
    // tree stay distinct from the caller's.
    return tree.eval(baseEvalPath.addEvalPath(lexicalEvalPath), effectiveContext);
  }

  protected void checkBody(Tree[] body) {
    // The minimum is one argument and there is no practical maximum.
    ParameterCountException.checkBackwardsCompatible(body, 1, Integer.MAX_VALUE);
  }

  /**
   * Returns bindings keyed by keyword id. The ids come from getKeywords, so bindingIds[i] names
   * body[i].
   */
  protected AppianBindings getBindings(EvalPath evalPath, AppianScriptContext context, Tree[] body)
      throws ScriptException {
    AppianBindings bindings = new AppianBindings();
    Id[] bindingIds = getKeywords(body);
    for (int i = 0; i < bindingIds.length; i++) {
      try {
        Id bindingId = bindingIds[i];
        // Each binding is evaluated in the caller's context, with its key added to the eval path.
        Value bindingValue = body[i].eval(evalPath.addKeyword(bindingId.getKey()), context);
        // Variants are unwrapped to their runtime value so that a binding holds the concrete value
        // rather than the variant wrapper.
        if (bindingValue.dereference().isVariant()) {
          // A context reference is kept as a reference, but aliased to the runtime type it
          // currently resolves to, so writes through the binding still reach the original target.
          if (bindingValue.getValue() instanceof ContextReference) {
            Type runtimeType = bindingValue.dereference().getRuntimeValue().getType();
            bindings.set(bindingId,
                Type.CONTEXT_REFERENCE.valueOf((
                    (ContextReference)bindingValue.getValue()).alias(runtimeType, true)));
          } else {
            bindings.set(bindingId, bindingValue.getRuntimeValue());
          }
        } else {
          // Non-variant values, including references, are bound unchanged.
          bindings.set(bindingId, bindingValue);
        }
      } catch (ExpressionRuntimeException e) {
        /*@formatter:off*/
        throw e
          .inSpan(this)
          .inTree(this, i + 1);
        /*@formatter:on*/
      }
    }
    return bindings;
  }

  /*
   * binds the FV locals in a child of the tree's lexical context (or of the parent context for the sentinel),
   * encoding eval path segments through the parent context
   */
  private AppianScriptContext getEffectiveContext(Tree tree, AppianBindings fvBindings,
      AppianScriptContext parentContext) {
    // Swaps in the caller's context when the tree was marked with the sentinel.
    AppianScriptContext lexicalContext = tree.getLexicalContext();
    AppianScriptContext tmp = (lexicalContext == UNSAFE_EVALUATE_EXPRESSION_IN_PARENT_CONTEXT)
        ? parentContext
        : lexicalContext;
    // A new child context holds the bindings. Eval path segments are always encoded through the
    // caller's context, even when the parent is the tree's lexical context.
    return AppianScriptContextBuilder.init().bindings(fvBindings).evalPathSegmentEncoder(parentContext).parent(tmp)
        .build();
  }

  /**
   * Validates keywords for every argument except the last. For eval(local!a: 1, local!b: 2, tree)
   * the length is 2, the third argument must have no keyword, and the result is [local!a,
   * local!b].
   */
  protected Id[] getKeywords(Tree[] body) {
    final int length = body.length - 1;
    // A keyword on the last argument means it was written as a local definition rather than as the
    // tree to evaluate, so it is rejected at parse time.
    if (keywords != null && keywords[length] != null) {
      final String badKeyword = keywords[length];
      throw new ParseTreeException(getFnName() + " expects a Tree variable, not a definition of local variable '"
          + badKeyword + "'.").inSpan(this).inFunction(new Id(getFnName()));
    }
    // The LinkedHashSet keeps argument order, so each returned id stays aligned with its argument
    // index.
    Set<Id> keywordIds = new LinkedHashSet<>();
    for (int i = 0; i < length; i++) {
      Id id = keywords != null && i < keywords.length ? new Id(keywords[i]) : null;
      // A missing keyword, or one without an explicit domain, is rejected, so every binding is
      // domain-qualified.
      if (id == null || id.isDefaultDomain()) {
        throw new ParseTreeException("Cannot define variable without domain").inSpan(this).inFunction(new Id(getFnName()));
      }
      // Repeating a name, such as local!a twice, raises a duplicate-local error instead of
      // silently overwriting the first binding.
      if (!keywordIds.add(id)) {
        /*@formatter:off*/
        throw new ExpressionRuntimeException(ErrorCode.KEYWORD_DUPLICATE_LOCAL, new Object[] { id })
          .inSpan(this)
          .inFunction(new Id(getFnName()));
        /*@formatter:on*/
      }
    }
    // The set has exactly length entries here, because every missing or duplicate id has already
    // thrown.
    return keywordIds.toArray(new Id[length]);
  }

  @Override
  public boolean isSystemOnly() {
    return false;
  }

  @Override
  public boolean supportsReferences() {
    return true;
  }

  @Override
  public boolean hideFromTrace() {
    return true;
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException {
    throw new ParseTreeException("Cannot evaluate the '" + getFnName() + "' function with pre-evaluated parameters");
  }

  /**
   * Marker type with no usable state. The super call passes nulls and false, and every override
   * throws UnsupportedOperationException.
   */
  private final static class SentinelContext extends AppianScriptContext {
    protected SentinelContext() {
      super(null, null, null, null, null, false, false);
    }

    @Override
    public AppianScriptContextObjectCache getObjectCache() {
      throw new UnsupportedOperationException();
    }

    @Override
    protected Map<String,Value> getLiteralObjectReferenceCache() {
      throw new UnsupportedOperationException();
    }

    @Override
    public AppianScriptContextTop getAppianTopParent() {
      throw new UnsupportedOperationException();
    }

    @Override
    public AppianScriptContext getLoadAssignmentTarget() {
      throw new UnsupportedOperationException();
    }

    @Override
    public Object getParallelEvalProperty(ParallelKeys key) {
      throw new UnsupportedOperationException();
    }

    @Override
    public int getMaxAllowedParallelThreadCount(CallSiteInfo callSiteInfo) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void incrementActiveParallelThreadsForEvaluation(int numberOfActiveThreads) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void decrementActiveParallelThreadsForEvaluation(int numberOfActiveThreads) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void updateDynamicResourceBoundCategory(ResourceBoundCategory dynamicTypeOfWork, int callSiteHashCode) {
      throw new UnsupportedOperationException();
    }

    @Override
    public Optional<ResourceBoundCategory> getExistingDynamicResourceBoundCategory(int callSiteHashCode) {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasLiteralObjectReferenceCacheOverride() {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasExceptionBeenEnriched(Throwable t) {
      throw new UnsupportedOperationException();
    }

    @Override
    public String getActorInvocationSuffix() {
      throw new UnsupportedOperationException();
    }

    @Override
    public Value getCachedLiteralObjectReference(LiteralObjectReference loref, final String objectUuid,
        Supplier<Value> loadFunction) {
      throw new UnsupportedOperationException();
    }

    @Override
    public <T> void cacheObject(ObjectCacheKey<T> objectCacheKey, Object value) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void cacheObject(Object key, Object value) {
      throw new UnsupportedOperationException();
    }

    @Override
    public <T> T getCachedObject(ObjectCacheKey<T> objectCacheKey) {
      throw new UnsupportedOperationException();
    }

    @Override
    public Object getCachedObject(Object key) {
      throw new UnsupportedOperationException();
    }

    @Override
    public <T> T cacheObjectComputeIfAbsent(ObjectCacheKey<T> objectCacheKey, Function<ObjectCacheKey<T>, T> valueFn) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void clearObjectCache(boolean sendToExternalCache) {
      throw new UnsupportedOperationException();
    }

    @Override
    public LiteralObjectReferenceMetrics getLiteralObjectReferenceMetrics() {
      throw new UnsupportedOperationException();
    }

    @Override
    public void useCapability(Capability cap) {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean isCapabilityUsed(Capability cap) {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean isConstantMode() {
      throw new UnsupportedOperationException();
    }

    @Override
    public void addFormFactors(String[] formFactors) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void addAsyncEventStreams(String[] eventStreamKeys) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void addCurrentAsyncInFlightTaskKeys(String... asyncInFlightTaskKeys) {
      throw new UnsupportedOperationException();
    }

    @Override
    public PagePerformanceLogRowHolder getPagePerformanceLogRowHolder() {
      throw new UnsupportedOperationException();
    }

    @Override
    public Writer getWriter() {
      throw new UnsupportedOperationException();
    }

    @Override
    public Reader getReader() {
      throw new UnsupportedOperationException();
    }

    @Override
    public void setReader(Reader reader) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void setWriter(Writer writer) {
      throw new UnsupportedOperationException();
    }

    @Override
    public Writer getErrorWriter() {
      throw new UnsupportedOperationException();
    }

    @Override
    public void setErrorWriter(Writer errorWriter) {
      throw new UnsupportedOperationException();
    }

    @Override
    public Object getSourceSerializedBindings() {
      throw new UnsupportedOperationException();
    }

    @Override
    public PortableWorkingCalendar getWorkingCalendar(Value v) {
      throw new UnsupportedOperationException();
    }

    @Override
    public PortableWorkingCalendar getWorkingCalendar(String s) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void clearExternalFunctionCallCache() {
      throw new UnsupportedOperationException();
    }

    @Override
    public DelayedWriteContext getDelayedExecutionContext() {
      throw new UnsupportedOperationException();
    }

    @Override
    public ValidationLifeCycle getValidationLifeCycle() {
      throw new UnsupportedOperationException();
    }

    /**
     * Function evaluation through the marker also throws, so nothing may execute directly in this
     * context.
     */
    @Override
    public Value evalInternalFunction(EvalPath evalPath, Id id, String[] keywords, Value[] body,
        AppianScriptContext callingContext, Evaluable evaluable, int lineNumber) {
      throw new UnsupportedOperationException();
    }

    @Override
    public Value evalExternalFunction(EvalPath evalPath, Id id, String[] keywords, Value[] body,
        AppianScriptContext callingContext, int lineNumber) {
      throw new UnsupportedOperationException();
    }

    /**
     * Eval path encoding throws here too. getEffectiveContext therefore passes the caller's
     * context as the segment encoder, never the marker.
     */
    @Override
    public String encodeEvalPathSegment(String s) {
      throw new UnsupportedOperationException();
    }

    @Override
    public String decodeEvalPathSegmentCode(int i) {
      throw new UnsupportedOperationException();
    }

    @Override
    public Value<Dictionary> evalPathSegmentCodesAsValue() {
      throw new UnsupportedOperationException();
    }

    @Override
    public String[] evalPathSegmentsAsStringArray() {
      throw new UnsupportedOperationException();
    }

    @Override
    public String internCodedString(String internedString) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void onNewExternalSideEffectStart() {
      throw new UnsupportedOperationException();
    }

    @Override
    public void onExternalSideEffectSuccess(ExternalSideEffect externalSideEffect) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void onExternalSideEffectFailure(ExternalSideEffect externalSideEffect) {
      throw new UnsupportedOperationException();
    }

    /**
     * Save requests through the marker throw like every other operation.
     */
    @Override
    public void onSaveRequest() {
      throw new UnsupportedOperationException();
    }
  }
}
