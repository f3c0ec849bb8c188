package com.torneno.core.expr;

import com.torneno.core.CastFactory;
import com.torneno.core.data.ContextReference;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ExternalSideEffect;
import com.torneno.core.expr.reaction.ExternalSideEffectListener;
import com.torneno.core.expr.reaction.ReactionKeyWithOptions;
import com.torneno.core.expr.signal.ReactionActivationPointListener;
import com.torneno.core.expr.signal.SignalRegistry;
import com.torneno.process.expression.ServiceMatch;
import com.torneno.sail.ReevaluationMetrics;
import com.torneno.services.ServiceContext;
import com.torneno.services.Session;
import com.torneno.suiteapi.process.calendar.WorkingCalendar;
import com.torneno.suiteapi.type.TypeService;

import java.io.Reader;
import java.io.Writer;
import java.util.List;

import javax.script.ScriptContext;

/**
 * This is a child script context instance.
 */
public final class AppianScriptContextChild extends AppianScriptContext implements ScriptContext, ServiceMatch, Session {
  /**
   * Resolved through the parent at construction, so every descendant of one top context shares the
   * same instance.
   */
  private final AppianScriptContextTop appianTopParent;

  AppianScriptContextChild(AppianScriptContextBuilder builder) {
    this(
        builder.getParent(),
        builder.getBindings(),
        builder.getDomain(),
        builder.getServiceContext(),
        // For a child script context - build a new cast factory only if an override was given
        builder.getCastFactory(),
        builder.areBindingsScoped());
  }

  private AppianScriptContextChild(AppianScriptContext parent, AppianBindings bindings, Domain defaultDomain, ServiceContext serviceContext, CastFactory castFactory, boolean createBindingScope) {
    // The parent must be non-null. A null service context falls back to the parent's, and the
    // evaluation result handler is always the parent's.
    super(parent, bindings, defaultDomain, serviceContext != null ? serviceContext : parent.getServiceContext(),
          castFactory, parent.evaluationResultHandler, createBindingScope);
    this.appianTopParent = parent.getAppianTopParent();
  }

  @Override
  public AppianScriptContextTop getAppianTopParent() {
    return this.appianTopParent;
  }

  @Override
  public SaveRequest getCurrentSaveRequest() {
    return getAppianTopParent().getCurrentSaveRequest();
  }

  @Override
  public void setCurrentSaveRequest(SaveRequest currentSaveRequest) {
    getAppianTopParent().setCurrentSaveRequest(currentSaveRequest);
  }

  @Override
  public void setSaveRequest(SaveRequest saveRequest, LocalSideEffectListener localSideEffectListener) {
    getAppianTopParent().setSaveRequest(saveRequest, localSideEffectListener);
  }

  @Override
  public SaveRequest getSaveRequest() {
    return getAppianTopParent().getSaveRequest();
  }

  @Override
  public LocalSideEffectListener getLocalSideEffectListener() {
    return getAppianTopParent().getLocalSideEffectListener();
  }

  @Override
  public void onNewExternalSideEffectStart() {
    getAppianTopParent().onNewExternalSideEffectStart();
  }

  @Override
  public void beforeExternalSideEffectActivation(ReactionKeyWithOptions reactionKeyWithOptions) {
    getAppianTopParent().beforeExternalSideEffectActivation(reactionKeyWithOptions);
  }

  @Override
  public void onExternalSideEffectSuccess(ExternalSideEffect sideEffect) {
    getAppianTopParent().onExternalSideEffectSuccess(sideEffect);
  }

  @Override
  public void onExternalSideEffectFailure(ExternalSideEffect sideEffect) {
    getAppianTopParent().onExternalSideEffectFailure(sideEffect);
  }

  @Override
  public void onSaveRequest() {
    getAppianTopParent().onSaveRequest();
  }

  @Override
  public void addExternalSideEffectListener(ExternalSideEffectListener externalSideEffectListener) {
    // The listener is held by the top context, so it outlives this child and hears side effects
    // from the whole tree; it can be removed through any context under the same top.
    getAppianTopParent().addExternalSideEffectListener(externalSideEffectListener);
  }

  @Override
  public void removeExternalSideEffectListener(ExternalSideEffectListener externalSideEffectListener) {
    getAppianTopParent().removeExternalSideEffectListener(externalSideEffectListener);
  }

  @Override
  public List<SaveRequest> getCurrentSaveRequestBatch() {
    return getAppianTopParent().getCurrentSaveRequestBatch();
  }

  @Override
  public void setCurrentSaveRequestBatch(List<SaveRequest> batch) {
    getAppianTopParent().setCurrentSaveRequestBatch(batch);
  }

  @Override
  public final boolean isSaveMode() {
    return getAppianTopParent().isSaveMode();
  }

  @Override
  public TypeService getTypeService() {
    return getAppianTopParent().getTypeService();
  }

  @Override
  public void registerLambda(Id id, LambdaEvaluable lambdaClosure) {
    // Lambdas share one registry at the top, so an id registered here is visible from sibling
    // contexts too.
    getAppianTopParent().registerLambda(id, lambdaClosure);
  }

  @Override
  public LambdaEvaluable getLambda(Id id) {
    return getAppianTopParent().getLambda(id);
  }

  @Override
  public void cacheObject(Object key, Object object) {
    getAppianTopParent().cacheObject(key, object);
  }

  @Override
  public Object getCachedObject(Object key) {
    return getAppianTopParent().getCachedObject(key);
  }

  @Override
  public void clearObjectCache() {
    // Clears the shared cache for every context under the same top, not just this child.
    getAppianTopParent().clearObjectCache();
  }

  @Override
  public void useCapability(String cap) {
    getAppianTopParent().useCapability(cap);
  }

  @Override
  public boolean isCapabilityUsed(String cap) {
    return getAppianTopParent().isCapabilityUsed(cap);
  }

  @Override
  public boolean isConstantMode() {
    return getAppianTopParent().isConstantMode();
  }

  @Override
  public void setConstantMode(boolean constantMode) {
    // Switches constant mode for the whole tree.
    getAppianTopParent().setConstantMode(constantMode);
  }

  @Override
  public Writer getWriter() {
    return getAppianTopParent().getWriter();
  }

  @Override
  public Reader getReader() {
    return getAppianTopParent().getReader();
  }

  @Override
  public void setReader(Reader reader) {
    // Replaces the top context's reader for all contexts; buildChild() relies on this when
    // wrapping a ScriptContext.
    getAppianTopParent().setReader(reader);
  }

  @Override
  public void setWriter(Writer writer) {
    getAppianTopParent().setWriter(writer);
  }

  @Override
  public Writer getErrorWriter() {
    return getAppianTopParent().getErrorWriter();
  }

  @Override
  public void setErrorWriter(Writer writer) {
    getAppianTopParent().setErrorWriter(writer);
  }

  @Override
  public WorkingCalendar getWorkingCalendar(Value param) {
    return getAppianTopParent().getWorkingCalendar(param);
  }

  @Override
  public WorkingCalendar getWorkingCalendar(String calendarName) {
    return getAppianTopParent().getWorkingCalendar(calendarName);
  }

  @Override
  public void clearExternalFunctionCallCache() {
    getAppianTopParent().clearExternalFunctionCallCache();
  }

  @Override
  public DelayedWriteContext getDelayedExecutionContext() {
    return getAppianTopParent().getDelayedExecutionContext();
  }

  @Override
  public void preload(Value[] preloadResults) {
    getAppianTopParent().preload(preloadResults);
  }

  @Override
  public Value evalExternalFunction(EvalPath evalPath, Id id, String[] keywords, Value[] body, AppianScriptContext callingContext) throws AppianScriptException {
    return getAppianTopParent().evalExternalFunction(evalPath, id, keywords, body, callingContext);
  }

  @Override
  public void pushLoadStorage(ContextReference r) {
    // Load storage is one stack at the top; pushes and pops from different contexts interleave, so
    // each push needs a matching pop.
    getAppianTopParent().pushLoadStorage(r);
  }

  @Override
  public ContextReference peekLoadStorage() {
    return getAppianTopParent().peekLoadStorage();
  }

  @Override
  public ContextReference popLoadStorage() {
    return getAppianTopParent().popLoadStorage();
  }

  @Override
  public void pushLambdaExecutionContext(AppianScriptContext context) {
    getAppianTopParent().pushLambdaExecutionContext(context);
  }

  @Override
  public AppianScriptContext peekLambdaExecutionContext() {
    return getAppianTopParent().peekLambdaExecutionContext();
  }

  @Override
  public AppianScriptContext popLambdaExecutionContext() {
    return getAppianTopParent().popLambdaExecutionContext();
  }

  @Override
  public void pushRuleUuid(String ruleUuid) {
    // Rule ids share a single stack at the top, so pushes and pops must pair across all contexts.
    getAppianTopParent().pushRuleUuid(ruleUuid);
  }

  @Override
  public String peekRuleUuid() {
    return getAppianTopParent().peekRuleUuid();
  }

  @Override
  public void popRuleUuid() {
    getAppianTopParent().popRuleUuid();
  }

  @Override
  public SignalRegistry getSignalRegistry() {
    return getAppianTopParent().getSignalRegistry();
  }

  @Override
  public ReactionActivationPointListener getReactionActivationPointListener() {
    return getAppianTopParent().getReactionActivationPointListener();
  }

  @Override
  public boolean useLiftedEvaluation() {
    return getAppianTopParent().useLiftedEvaluation();
  }

  @Override
  public void disableLiftFlagForTesting() {
    // Turns lifted evaluation off for the whole tree.
    getAppianTopParent().disableLiftFlagForTesting();
  }

  @Override
  public boolean useLiftedEvaluationAndNotInsideSyntheticFunction() {
    return getAppianTopParent().useLiftedEvaluationAndNotInsideSyntheticFunction();
  }

  @Override
  public boolean requiresChangePropagation() {
    return getAppianTopParent().requiresChangePropagation();
  }

  @Override
  public AppianScriptContextTop lift() {
    // A child context cannot be lifted; this always throws.
    throw new UnsupportedOperationException("This method should never be called on " + getClass().getSimpleName());
  }

  @Override
  public void onLoopingFunctionStart(ReevaluationMetrics.Kind metricKind, String metricName, boolean hasCustomIdentifiers) {
    // Looping function tracking lives on the top, so starts and ends from nested child contexts
    // count together and must pair up.
    getAppianTopParent().onLoopingFunctionStart(metricKind, metricName, hasCustomIdentifiers);
  }

  @Override
  public void onLoopingFunctionEnd() {
    getAppianTopParent().onLoopingFunctionEnd();
  }

  @Override
  public boolean insideLoopingFunction() {
    return getAppianTopParent().insideLoopingFunction();
  }

  @Override
  public boolean isUsingCustomIdentifiers() {
    return getAppianTopParent().isUsingCustomIdentifiers();
  }

  @Override
  public boolean insideLoopingFunction(ReevaluationMetrics.Kind kind, String name) {
    return getAppianTopParent().insideLoopingFunction(kind, name);
  }

  @Override
  public void assertNotInsideLoopingFunction() {
    // Checks the shared looping state, so it fails if any context under the same top is inside a
    // looping function.
    getAppianTopParent().assertNotInsideLoopingFunction();
  }
}
