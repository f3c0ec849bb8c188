/*
 * Gives a nested evaluation context that shares its evaluation-wide state with the root context of
 * its chain. The constructor passes its arguments to the base context and then copies the top
 * context from the parent, so every child in a chain points at one top object. Every other
 * override hands its call to that top: parallel-thread accounting, resource categories,
 * side-effect callbacks, object caches, capabilities, I/O streams, working calendars, function
 * evaluation and eval-path segment coding. State written through one child is therefore seen
 * through the top and through the other children built on this class. Only getValidationLifeCycle
 * adds a rule of its own.
 */
package com.torneno.core.expr;

import com.torneno.core.CastFactory;
import com.torneno.core.configuration.ParallelKeys;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.calendar.PortableWorkingCalendar;
import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.monitoring.CallSiteInfo;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.validation.ValidationLifeCycle;
import com.torneno.core.expr.reaction.ExternalSideEffect;
import com.torneno.core.expr.tree.performancelog.PagePerformanceLogRowHolder;
import com.torneno.services.ServiceContext;

import java.io.Reader;
import java.io.Writer;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/**
 * Note that most methods forward directly up to top parent.
 */
public abstract class AppianScriptContextChildBase extends AppianScriptContext {
    /**
     * The root context shared by the whole chain; it is stored once rather than found by walking
     * up the parents on each call, so every forwarded call costs one field read.
     */
    final AppianScriptContextTop appianTopParent;

    /**
     * The parent must not be null, because its top context is read right after super(...) returns;
     * createBindingScope and forceStatelessMode go to the base class unchanged.
     */
    protected AppianScriptContextChildBase(
        AppianScriptContext parent,
        AppianBindings bindings,
        Domain defaultDomain,
        ServiceContext serviceContext,
        CastFactory castFactory,
        boolean createBindingScope,
        boolean forceStatelessMode) {
      super(parent, 
            bindings, 
            defaultDomain, 
            serviceContext, 
            castFactory, 
            createBindingScope, 
            forceStatelessMode);
      // Copies the parent's top rather than the parent itself; when the parent is another child
      // built on this class, this is that child's stored top, so a chain of any depth resolves to
      // a single root.
      appianTopParent = parent.getAppianTopParent();
    }
 
    @Override 
    public AppianScriptContextTop getAppianTopParent() { 
        return appianTopParent; 
    }
     
    /**
     * Parallel-evaluation settings and thread limits are read from the top, so all nested contexts
     * see one configuration.
     */
    @Override 
    public Object getParallelEvalProperty(ParallelKeys key) { 
        return getAppianTopParent().getParallelEvalProperty(key); 
    }
     
    @Override 
    public int getMaxAllowedParallelThreadCount(CallSiteInfo callSiteInfo) { 
        return getAppianTopParent().getMaxAllowedParallelThreadCount(callSiteInfo); 
    }
 
    /**
     * Increments and decrements both land on the top's single counter, so a child that adds a
     * count must later remove the same count or the shared tally is off for the whole evaluation.
     */
    @Override 
    public void incrementActiveParallelThreadsForEvaluation(int count) { 
        getAppianTopParent().incrementActiveParallelThreadsForEvaluation(count); 
    }
 
    @Override 
    public void decrementActiveParallelThreadsForEvaluation(int count) { 
        getAppianTopParent().decrementActiveParallelThreadsForEvaluation(count); 
    }
 
    /**
     * Categories are stored in the top keyed by the eval-path hash, so a category recorded from
     * one child is returned by getExistingDynamicResourceBoundCategory from any other child using
     * the same hash.
     */
    @Override 
    public void updateDynamicResourceBoundCategory(ResourceBoundCategory category, int evalPathHashCode){ 
        getAppianTopParent().updateDynamicResourceBoundCategory(category, evalPathHashCode);
    };
 
    @Override 
    public Optional<ResourceBoundCategory> getExistingDynamicResourceBoundCategory(int evalPathHashCode){ 
        return getAppianTopParent().getExistingDynamicResourceBoundCategory(evalPathHashCode); 
    };
 
    /**
     * Side-effect start, success, failure and save-request callbacks are all reported to the top,
     * so tracking of external side effects covers work done in any nested context.
     */
    @Override 
    public void onNewExternalSideEffectStart() { 
        getAppianTopParent().onNewExternalSideEffectStart(); 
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
    public void onSaveRequest(){
        getAppianTopParent().onSaveRequest();
    }
 
    /**
     * These three read the field directly instead of calling getAppianTopParent(); the result is
     * the same unless a subclass overrides that getter.
     */
    @Override 
    public boolean isEPExEnabled(){
        return appianTopParent.isEPExEnabled();
    }
 
    @Override 
    public boolean isAnnotationContext(){
        return appianTopParent.isAnnotationContext();
    }
 
    @Override 
    public boolean hasExceptionBeenEnriched(Throwable t){
        return appianTopParent.hasExceptionBeenEnriched(t);
    }
 
    @Override 
    public String getActorInvocationSuffix(){ 
        return getAppianTopParent().getActorInvocationSuffix(); 
    }
 
    /**
     * Cache reads and writes go to the top's store for both the typed and untyped keys, so an
     * object cached in one child is found from any other child; clearObjectCache below likewise
     * empties it for the whole chain.
     */
    @Override 
    public <T> void cacheObject(ObjectCacheKey<T> key, Object object){ 
        getAppianTopParent().cacheObject(key, object); 
    }
 
    @Override 
    public void cacheObject(Object key, Object object) { 
        getAppianTopParent().cacheObject(key, object); 
    }
 
    @Override 
    public <T> T getCachedObject(ObjectCacheKey<T> key){ 
        return getAppianTopParent().getCachedObject(key); 
    }
 
    @Override 
    public Object getCachedObject(Object key){ 
        return getAppianTopParent().getCachedObject(key); 
    }
 
    @Override 
    public <T> T cacheObjectComputeIfAbsent(ObjectCacheKey<T> key, Function<ObjectCacheKey<T>,T> mappingFunction){ 
        return getAppianTopParent().cacheObjectComputeIfAbsent(key, mappingFunction); 
    }
 
    @Override 
    public LiteralObjectReferenceMetrics getLiteralObjectReferenceMetrics(){ 
        return getAppianTopParent().getLiteralObjectReferenceMetrics(); 
    }
 
    @Override 
    public AppianScriptContextObjectCache getObjectCache(){ 
        return getAppianTopParent().getObjectCache(); 
    }
 
    @Override 
    protected Map<String, Value> getLiteralObjectReferenceCache(){ 
        return getAppianTopParent().getLiteralObjectReferenceCache(); 
    }
 
    @Override 
    public void clearObjectCache(boolean externalReactionActivated){ 
        getAppianTopParent().clearObjectCache(externalReactionActivated); 
    }
 
    /**
     * Capabilities used in a child are recorded on the top, so isCapabilityUsed answers for the
     * whole evaluation rather than for this child alone.
     */
    @Override 
    public void useCapability(Capability cap){ 
        getAppianTopParent().useCapability(cap); 
    }
 
    @Override 
    public boolean isCapabilityUsed(Capability cap){ 
        return getAppianTopParent().isCapabilityUsed(cap); 
    }
 
    @Override 
    public boolean isConstantMode(){ 
        return getAppianTopParent().isConstantMode(); 
    }
 
    /**
     * Form factors, async event streams and in-flight task keys collected in nested contexts are
     * all added to the top's collections.
     */
    @Override 
    public void addFormFactors(String[] formFactors){
        getAppianTopParent().addFormFactors(formFactors);
    }

    @Override
    public void addAsyncEventStreams(String[] asyncEventStreams){
        getAppianTopParent().addAsyncEventStreams(asyncEventStreams);
    }

    @Override
    public void addCurrentAsyncInFlightTaskKeys(String... asyncTaskIdentifier) {
        getAppianTopParent().addCurrentAsyncInFlightTaskKeys(asyncTaskIdentifier);
    }

    /**
     * The reader and both writers live on the top: setting one from a child replaces it for the
     * top and for every other child.
     */
    @Override
    public Writer getWriter(){ 
        return getAppianTopParent().getWriter(); 
    }
 
    @Override
    public Reader getReader() { 
        return getAppianTopParent().getReader(); 
    }
 
    @Override
    public void setReader(Reader reader) { 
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
    public Object getSourceSerializedBindings() { 
        return getAppianTopParent().getSourceSerializedBindings(); 
    }
 
    @Override 
    public PortableWorkingCalendar getWorkingCalendar(Value param){
        return getAppianTopParent().getWorkingCalendar(param);
    }
 
    @Override 
    public PortableWorkingCalendar getWorkingCalendar(String calendarName){
        return getAppianTopParent().getWorkingCalendar(calendarName);
    }
 
    @Override 
    public void clearExternalFunctionCallCache(){ 
        getAppianTopParent().clearExternalFunctionCallCache(); 
    }
 
    @Override 
    public DelayedWriteContext getDelayedExecutionContext(){ 
        return getAppianTopParent().getDelayedExecutionContext(); 
    }
 
    /**
     * Function evaluation runs in the top; the caller context argument is forwarded unchanged, and
     * is how the top receives the calling child.
     */
    @Override 
    public Value evalInternalFunction(EvalPath callingEvalPath, Id id, String[] calledParameterNames, Value[] calledParameterValues, AppianScriptContext callerScriptContext, Evaluable fn, int exprPosition) throws AppianScriptException, ScriptException{
        return getAppianTopParent().evalInternalFunction(callingEvalPath, 
                                                         id, 
                                                         calledParameterNames, 
                                                         calledParameterValues, 
                                                         callerScriptContext, 
                                                         fn, 
                                                         exprPosition);
    }
 
    @Override 
    public Value evalExternalFunction(EvalPath callingConcurrentEvalPath, Id id, String [] calledParameterKeys, Value [] calledParameterValues, AppianScriptContext callerContext, int lineNumber) throws AppianScriptException, ScriptException {
        return getAppianTopParent().evalExternalFunction(callingConcurrentEvalPath, id, calledParameterKeys, calledParameterValues, callerContext, lineNumber);
    }
 
    /**
     * Segment encoding and decoding use one table held by the top, so a code produced in one child
     * decodes to the same string in any other.
     */
    @Override 
    public String encodeEvalPathSegment(String segmentString){ 
        return getAppianTopParent().encodeEvalPathSegment(segmentString); 
    }
 
    @Override 
    public String decodeEvalPathSegmentCode(int code){ 
        return getAppianTopParent().decodeEvalPathSegmentCode(code); 
    }
 
    @Override 
    public Value<Dictionary> evalPathSegmentCodesAsValue(){ 
        return getAppianTopParent().evalPathSegmentCodesAsValue(); 
    }
 
    @Override 
    public String[] evalPathSegmentsAsStringArray(){ 
        return getAppianTopParent().evalPathSegmentsAsStringArray(); 
    }
 
    @Override 
    public String internCodedString(String codedString){ 
        return getAppianTopParent().internCodedString(codedString); 
    }
 
    /**
     * A child built with forceStatelessMode gets null here even when the top has a lifecycle, so
     * callers must handle null.
     */
    @Override
    public ValidationLifeCycle getValidationLifeCycle(){
        return isForceStatelessMode() ? null : getAppianTopParent().getValidationLifeCycle();
    }

    @Override 
    public PagePerformanceLogRowHolder getPagePerformanceLogRowHolder(){
        return getAppianTopParent().getPagePerformanceLogRowHolder();
    }
}
