/*
 * Holds the state shared by one top-level script evaluation from start to finish. It tracks save
 * requests and fans side-effect events out to registered listeners, and it keeps the lambda
 * registry and the object and external-function result caches. It also keeps the paired push/pop
 * stacks for load storage, lambda contexts, rule UUIDs and looping functions. The constructor
 * picks lifted or non-lifted mode; lifted mode creates a signal registry and requires
 * AppianBindingsTop bindings. External function calls check the per-name result cache, then a
 * builtin cast shortcut, then any preloaded results, and only then the shared evaluator.
 */
package com.torneno.core.expr;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.common.monitoring.ExpressionAggregatedDataCollector;
import com.torneno.core.API;
import com.torneno.core.Constants;
import com.torneno.core.data.ContextReference;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.UncheckedScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ExternalSideEffect;
import com.torneno.core.expr.reaction.ExternalSideEffectListener;
import com.torneno.core.expr.reaction.ReactionKeyWithOptions;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.core.expr.signal.ReactionActivationPointListener;
import com.torneno.core.expr.signal.SignalRegistry;
import com.torneno.core.expr.signal.SignalRegistryImpl;
import com.torneno.core.expr.tree.FunctionCall;
import com.torneno.core.op.TypeEvaluable;
import com.torneno.core.services.CoreAccessDesign;
import com.torneno.core.services.Services;
import com.torneno.process.expression.ExpressionEvaluator;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.ServiceMatch;
import com.torneno.sail.ReevaluationMetrics;
import com.torneno.sail.ValidationLifeCycle;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.common.Provider;
import com.torneno.suiteapi.common.ProvisionException;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.ServiceProvider;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.process.calendar.WorkingCalendar;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.script.Bindings;
import javax.script.ScriptContext;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Logger;

/**
 * The top level context for a set of AppianScript code.
 * <p/>
 * This class holds the state that is tied to the AppianScript "top", including
 * {@link #getCurrentSaveRequest} and any other state that is associated with
 * processing a script from its beginning to end.
 */
public class AppianScriptContextTop extends AppianScriptContext implements ScriptContext, ServiceMatch, Session {

    /**
     * Named after FunctionCall, so debug logging of external calls is switched on and off through
     * FunctionCall's log level.
     */
    private final static Logger FUNCTION_CALL_LOG = Logger.getLogger(FunctionCall.class);

    /**
     * Default console reader and writers.
     */
    private static final Reader DEFAULT_READER = new InputStreamReader(System.in);
    /**
     * Auto-flushing PrintWriters, so console output appears on each println without an explicit
     * flush.
     */
    private static final Writer DEFAULT_WRITER = new PrintWriter(System.out, true);
    private static final Writer DEFAULT_ERROR_WRITER = new PrintWriter(System.err, true);
    /**
     * One evaluator instance serves every context; evalExternalFunction0 calls it only when
     * neither the cache, the cast shortcut nor a preloaded result supplies the value.
     */
    private static final ExpressionEvaluator javaFrontEndEval = ExpressionEvaluator.getInstance();

    /**
     * External functions whose results are never cached, such as those that evaluate lambdas.
     */
    private static Set<String> UNCACHED =
        ImmutableSet.of("apply", "reject", "filter", "all", "any", "all", "none", "resource_appian_array_internal");

    /**
     * LIFO stack of context references. peek returns null when it is empty, while pop throws
     * NoSuchElementException, so every pop must match an earlier push.
     */
    private final Deque<ContextReference> loadStorage = new ArrayDeque<ContextReference>();
    /**
     * Same LIFO rules as loadStorage: pushes and pops of lambda execution contexts must be
     * balanced.
     */
    private final Deque<AppianScriptContext> lambdasExecutionContext = new ArrayDeque<AppianScriptContext>();
    /**
     * ArrayDeque rejects null elements, so pushRuleUuid stores a null UUID as an empty string.
     */
    private final Deque<String> ruleUuidStack = new ArrayDeque<>();
    /**
     * Set semantics: using the same capability twice records it once.
     */
    private final Set<String> capabilities = new HashSet<String>();

    /**
     * Keyed by Id.getKey(); registering a second lambda under the same key replaces the first.
     */
    private final Map<String, LambdaEvaluable> lambdas = new HashMap<String, LambdaEvaluable>();
    /**
     * Arbitrary key/value cache that lives as long as this context; clearObjectCache empties it.
     */
    private final Map<Object, Object> objectCache = new HashMap<Object, Object>();

    /**
     * One digest per context, created at construction; digest() resets the instance after each
     * use, so createComponentId can reuse it for every call.
     */
    private final MessageDigest MD5 = createMd5MessageDigest();

    /**
     * Cache of external function call results, keyed by function name.
     */
    private Map<String, List<FunctionCallInstance>> calledExternalFunctions;

    /**
     * Only stored and returned here; nothing in this class reads it to change evaluation.
     */
    private boolean constantMode;

    private WorkingCalendarProvider workingCalendarProvider;

    private Session session;

    private TypeService typeService;

    /**
     * saveRequest and currentSaveRequest are set independently; isSaveMode is true when either is
     * non-null.
     */
    private SaveRequest saveRequest;
    private List<SaveRequest> currentSaveRequestBatch;
    private LocalSideEffectListener localSideEffectListener;
    /**
     * Listeners are notified in insertion order, and a list permits the same listener to be added
     * and notified more than once.
     */
    private final List<ExternalSideEffectListener> externalSideEffectListeners = Lists.newArrayList();
    private SaveRequest currentSaveRequest;

    /**
     * Created lazily by getDelayedExecutionContext and then reused for the rest of this context's
     * life.
     */
    private DelayedWriteContext delayedWriteContext;
    /**
     * Queued results handed out in order by evalExternalFunction0; preloadCount is the index of
     * the next one to hand out.
     */
    private Value[] preload;
    private int preloadCount;

    /**
     * Built lazily on the first lookup that misses both the parent chain and the ServiceContext
     * case.
     */
    private Map<Class<?>, Provider<?>> serviceLookups;
    private I18nSettingsPopulator i18nSettingsPopulator;

    private ExpressionAggregatedDataCollector collector;

    private String performanceLogContext;

    private ValidationLifeCycle validationLifeCycle;

    private final ReactionActivationPointListener reactionActivationPointListener;

    private final SignalRegistry signalRegistry;

    /**
     * Not final, because disableLiftFlagForTesting can clear it after construction.
     */
    private boolean lifted;

    /**
     * Console defaults; the setters ignore null, so these three streams are never null.
     */
    private Writer writer = DEFAULT_WRITER;
    private Writer errorWriter = DEFAULT_ERROR_WRITER;
    private Reader reader = DEFAULT_READER;


    /**
     * Passes the builder's parent, bindings, domain, service context, cast factory, result handler
     * and scoping flag to the superclass before choosing lifted or non-lifted mode.
     */
    AppianScriptContextTop(AppianScriptContextBuilder builder) {
        super(
            builder.getParent(),
            builder.getBindings(),
            builder.getDomain(),
            builder.getServiceContext(),
            builder.getCastFactory(),
            builder.getEvaluationResultHandler(),
            builder.areBindingsScoped()
        );
        // In lifted mode one SignalRegistryImpl fills both the signal registry and activation
        // listener fields, and the bindings check runs before the cast below so that cast cannot
        // fail.
        this.lifted = builder.isLifted();
        if (lifted) {
            this.reactionActivationPointListener = this.signalRegistry = new SignalRegistryImpl(this);
            ensureAppianBindingsTopIfLifted(this.bindings);
            ((AppianBindingsTop)this.bindings).setBindingUpdateListener(new BindingValueUpdateListener() {
                @Override
                public void onValueUpdate(Id bindingId, Value oldValue, Value newValue, Optional<Value[]> indices) {
                    // Global binding changes made outside normal evaluation are forwarded to the
                    // signal registry, together with this context.
                    signalRegistry.onOutOfBandGlobalBindingUpdate(bindingId, oldValue, newValue, indices, AppianScriptContextTop.this);
                }
            });
        } else {
            // Non-lifted contexts have no signal registry, and the activation listener comes from
            // the builder as given.
            this.signalRegistry = null;
            this.reactionActivationPointListener = builder.getReactionActivationPointListener();
        }
    }

    @Override
    public AppianScriptContextTop getAppianTopParent() {
        // The top context is its own top parent, so walks up the parent chain end here.
        return this;
    }

    @Override
    public SaveRequest getCurrentSaveRequest() {
        return currentSaveRequest;
    }

    @Override
    public void setCurrentSaveRequest(SaveRequest currentSaveRequest) {
        this.currentSaveRequest = currentSaveRequest;
    }

    /**
     * Sets the save request for the context.
     *
     * @param saveRequest the new save request
     */
    @Override
    public void setSaveRequest(SaveRequest saveRequest, LocalSideEffectListener localSideEffectListener) {
        this.saveRequest = saveRequest;
        this.localSideEffectListener = localSideEffectListener;
    }

    @Override
    public SaveRequest getSaveRequest() {
        return saveRequest;
    }

    @Override
    public LocalSideEffectListener getLocalSideEffectListener() {
        return this.localSideEffectListener;
    }

    @Override
    public void onNewExternalSideEffectStart(){
        // onNewExternalSideEffectStart and the four methods after it each forward their event to
        // every registered listener, in list order.
        this.externalSideEffectListeners.stream()
                .forEach(externalSideEffectListener ->
                        externalSideEffectListener.onExternalSideEffectStart());
    }

    @Override
    public void beforeExternalSideEffectActivation(ReactionKeyWithOptions reactionKeyWithOptions) {
        this.externalSideEffectListeners.stream()
                .forEach(externalSideEffectListener ->
                        externalSideEffectListener.beforeExternalSideEffectActivation(reactionKeyWithOptions));
    }

    @Override
    public void onExternalSideEffectSuccess(ExternalSideEffect sideEffect){
        this.externalSideEffectListeners.stream()
                .forEach(externalSideEffectListener ->
                        externalSideEffectListener.onExternalSideEffectSuccess(sideEffect));
    }

    @Override
    public void onExternalSideEffectFailure(ExternalSideEffect sideEffect){
        this.externalSideEffectListeners.stream()
                .forEach(externalSideEffectListener ->
                        externalSideEffectListener.onExternalSideEffectFailure(sideEffect));
    }

    @Override
    public void onSaveRequest(){
        this.externalSideEffectListeners.stream()
                .forEach(externalSideEffectListener ->
                            externalSideEffectListener.onSaveRequest());
    }

    @Override
    public void addExternalSideEffectListener(ExternalSideEffectListener externalSideEffectListener){
        // Nulls are rejected here, so the fan-out loops never meet a null listener.
        Preconditions.checkNotNull(externalSideEffectListener, "Cannot add a null externalSideEffectListener");
        this.externalSideEffectListeners.add(externalSideEffectListener);
    }

    @Override
    public void removeExternalSideEffectListener(ExternalSideEffectListener externalSideEffectListener){
        // List.remove drops only the first occurrence; a listener added twice stays registered
        // once.
        this.externalSideEffectListeners.remove(externalSideEffectListener);
    }


    @Override
    public List<SaveRequest> getCurrentSaveRequestBatch() {
        return currentSaveRequestBatch;
    }

    @Override
    public void setCurrentSaveRequestBatch(List<SaveRequest> currentSaveRequestBatch) {
        this.currentSaveRequestBatch = currentSaveRequestBatch;
    }

    @Override
    public final boolean isSaveMode() {
        // Either the whole-request save or the current save request puts the context in save mode,
        // and save mode turns off lifted evaluation.
        return saveRequest != null || currentSaveRequest != null;
    }

    @Override
    public TypeService getTypeService() {
        // Resolved once through the administrator service context, not this context's own, and
        // then reused.
        if(typeService == null) {
            typeService = ServiceLocator.getTypeService(ServiceLocator.getAdministratorServiceContext());
        }
        return typeService;
    }

    @Override
    public void registerLambda(Id id, LambdaEvaluable lambdaClosure) {
        // Lambdas are stored and fetched by the Id's key string, so different Id objects with
        // equal keys share an entry.
        lambdas.put(id.getKey(), lambdaClosure);
    }

    @Override
    public LambdaEvaluable getLambda(Id id) {
        return lambdas.get(id.getKey());
    }

    @Override
    public void cacheObject(Object key, Object object) {
        objectCache.put(key, object);
    }

    @Override
    public Object getCachedObject(Object key) {
        return objectCache.get(key);
    }

    /**
     * Clears the object cache.
     */
    @Override
    public void clearObjectCache() {
        objectCache.clear();
    }

    @Override
    public void useCapability(String cap) {
        capabilities.add(cap);
    }

    @Override
    public boolean isCapabilityUsed(String cap) {
        return capabilities.contains(cap);
    }

    @Override
    public boolean isConstantMode() {
        return constantMode;
    }

    @Override
    public void setConstantMode(boolean constantMode) {
        this.constantMode = constantMode;
    }

    @Override
    public void setBindings(Bindings bindings, int bindingsScope) {
        // The lifted-mode check runs before the superclass call, so rejected bindings never
        // replace the current ones.
        ensureAppianBindingsTopIfLifted(bindings);
        super.setBindings(bindings, bindingsScope);
    }

    @Override
    public void setBindings(AppianBindings bindings, int bindingsScope) {
        ensureAppianBindingsTopIfLifted(bindings);
        super.setBindings(bindings, bindingsScope);
    }

    private void ensureAppianBindingsTopIfLifted(Bindings bindings) {
        // Non-lifted contexts accept any Bindings; lifted ones need AppianBindingsTop because the
        // constructor attaches an update listener to it.
        if (this.lifted && !(bindings instanceof AppianBindingsTop)) {
            throw new IllegalStateException("A Lifted AppianScriptContextTop must always use AppianBindingsTop.");
        }
    }

    @Override
    public Writer getWriter() {
        return writer;
    }

    @Override
    public Reader getReader() {
        return reader;
    }

    @Override
    public Writer getErrorWriter() {
        return errorWriter;
    }

    @Override
    public void setReader(Reader reader) {
        // A null argument is ignored and the current reader is kept.
        if (reader != null) {
            this.reader = reader;
        }
    }

    @Override
    public void setWriter(Writer writer) {
        if (writer != null) {
            this.writer = writer;
        }
    }

    @Override
    public void setErrorWriter(Writer writer) {
        if (writer != null) {
            this.errorWriter = writer;
        }
    }

    public void setWorkingCalendarProvider(WorkingCalendarProvider workingCalendarProvider) {
        this.workingCalendarProvider = workingCalendarProvider;
    }

    @Override
    public WorkingCalendar getWorkingCalendar(Value param) {
        // A null parameter means a null calendar name; a non-null value is cast to String, so a
        // non-string value throws ClassCastException.
        String calendarName = param != null ? (String)param.getValue() : null;
        return getWorkingCalendar(calendarName);
    }
    @Override
    public WorkingCalendar getWorkingCalendar(String calendarName) {
        // The provider is tried first; when no provider is set or it returns null, the calendar is
        // looked up by name through the core access design service.
        if (workingCalendarProvider != null) {
            WorkingCalendar workingCalendar = workingCalendarProvider.getWorkingCalendar(calendarName);
            if (workingCalendar != null) {
                return workingCalendar;
            }
        }
        ServiceContext sc = getServiceContext();
        CoreAccessDesign service = Services.getCoreAccessDesign(sc);
        WorkingCalendar calendar = service.getCalendarByName(calendarName);
        return calendar;
    }

    @Override
    public void clearExternalFunctionCallCache() {
        // The map is created only by the first external call, so it can still be null here.
        if (calledExternalFunctions != null) {
            calledExternalFunctions.clear();
        }
    }
    @Override
    public DelayedWriteContext getDelayedExecutionContext() {
        // Created on first request and returned on every later one.
        if (delayedWriteContext == null) {
            delayedWriteContext = new DelayedWriteContext();
        }

        return delayedWriteContext;
    }

    @Override
    public void preload(Value[] preloadResults) {
        // Replaces any earlier queue and restarts the cursor; later external calls that miss the
        // cache and the cast shortcut take these results in order instead of evaluating.
        this.preload = preloadResults;
        preloadCount = 0;
    }

    /**
     * Evaluates an external function, caching its results.
     * <p/>
     * Functions such as apply and reject are never cached, as they
     * typically call a lambda.
     */
    @Override
    public final Value evalExternalFunction(EvalPath evalPath, Id id, String[] keywords, Value[] body,
            AppianScriptContext callingContext) throws AppianScriptException {
        // The raw result gets a UI component id derived from the evaluation path before it is
        // returned.
        Value value = evalExternalFunction0(id, keywords, body, callingContext);
        return TypeEvaluable.assignUiComponentId(evalPath, value, callingContext);
    }

    /**
     * Results are cached per function name. A name in UNCACHED never gets a list, so its calls
     * always evaluate. For other names the first call creates an empty list, and later calls
     * return the stored result of any earlier call whose arguments match.
     */
    private Value evalExternalFunction0(Id id, String[] keywords, Value[] body, AppianScriptContext callingContext) {
        String name = id.getKey();
        int length = body.length;

        List<FunctionCallInstance> callsToFunction;
        if (calledExternalFunctions == null) {
            calledExternalFunctions = new HashMap<String, List<FunctionCallInstance>>();
            callsToFunction = null;
        } else {
            callsToFunction = calledExternalFunctions.get(name);
        }

        if (callsToFunction == null) {
            if (!UNCACHED.contains(name)) {
                callsToFunction = new ArrayList<FunctionCallInstance>();
                calledExternalFunctions.put(name, callsToFunction);
            }
        } else {
            for (FunctionCallInstance fci : callsToFunction) {

                if (fci.matches(body)) {
                    return fci.getResult();
                }
            }
        }

        // keep the original arguments for matching cached calls
        Value[] compare = body.clone();
        // convert the arguments to their external form
        for (int i = 0; i < length; i++) {
            // The caller's body array is overwritten in place with external forms, which is why
            // the unconverted copy above is kept for cache matching.
            body[i] = body[i].external(getSession());
        }

        // builtin cast functions with a matching property argument are evaluated directly as a type cast
        if (length == 2){
            String prop = BUILTIN_FN.get(name);
            if (prop != null){
                String property = body[1].toString(getSession());
                if (prop.equals(property)){
                    Type type = BUILTIN_TYPE.get(name);
                    try {
                        // preserve the list-ness of the argument
                        if (body[0].getType().isListType()){
                            // A list argument is cast to the list form of the target type, so a
                            // list input gives a list output.
                            type = type.listOf();
                        }
                        return type.cast(body[0], getSession());
                    } catch (InvalidTypeException e) {
                        // fall through to the regular evaluation
                    }
                }
            }
        }

        // Each external value becomes a TypedValue for the evaluator; one failed conversion aborts
        // the call before any preloaded result is used.
        TypedValue[] params = new TypedValue[length];

        for (int i = 0; i < length; i++) {
            try {
                params[i] = API.valueToTypedValue(body[i]);
            } catch (Exception e) {
                throw new FunctionException("Could not convert parameter: " + body[i] + ": " + e.getMessage(), e);
            }
        }
        Value result;
        try {
            // Example with two preloaded results: the first call returns preload[0] and sets the
            // count to 1. The second returns preload[1], the count reaches 2 and the queue is
            // cleared, so the third call goes to the evaluator. Cache hits do not consume queue
            // entries.
            if (preload !=null && preloadCount < preload.length) {
                Value temp = preload[preloadCount];
                preloadCount++;
                if (preloadCount >= preload.length) {
                    preload = null;
                }
                result = temp;
            } else {
                // The stop sits in finally, so the BODY timer is closed even when evaluation
                // throws.
                ReevaluationMetrics.start(ReevaluationMetrics.Kind.BODY);
                try {
                    result = javaFrontEndEval.evaluate(keywords, name, params, callingContext);
                } finally {
                    ReevaluationMetrics.stop(ReevaluationMetrics.Kind.BODY);
                }
            }
        } catch (Exception e) {
            Exception cause = e;
            // An UncheckedScriptException only wraps the real failure, so its cause is reported
            // instead.
            if (cause instanceof UncheckedScriptException) {
                cause = (Exception) cause.getCause();
            }
            // Before the failure is rethrown, the rule registered under this function's name is
            // dropped from the RuleRepository.
            RuleRepository.removeRule(name);
            throw FunctionException.create(id, "Error evaluating function " + id + " : " + cause.getMessage(), cause);
        }

        try {
            // At most four argument/result pairs are kept per function; further distinct calls
            // still evaluate but are not stored. Entries hold the unconverted arguments, matching
            // what later calls compare against.
            if (callsToFunction != null && callsToFunction.size() < 4) {
                FunctionCallInstance fci = new FunctionCallInstance(compare, result);
                callsToFunction.add(fci);
            }

            if (FUNCTION_CALL_LOG.isDebugEnabled()) {
                // Logs the converted arguments, not the originals kept for caching.
                FunctionCall.log(name, body, "ext", result);
            }
            return result;
        } catch (Exception e) {
            RuleRepository.removeRule(name);
            throw FunctionException.create(id, "Could not convert result from function " + id + ": " + e.getMessage(), e);
        }
    }

    // --- load storage ---

    @Override
    public void pushLoadStorage(ContextReference contextReference) {
        // Load storage, lambda execution contexts and rule UUIDs each use their own stack; callers
        // must pop in reverse order of pushing.
        loadStorage.push(contextReference);
    }

    @Override
    public ContextReference peekLoadStorage() {
        return loadStorage.peek();
    }

    @Override
    public ContextReference popLoadStorage() {
        return loadStorage.pop();
    }

    @Override
    public void pushLambdaExecutionContext(AppianScriptContext context) {
        lambdasExecutionContext.push(context);
    }

    @Override
    public AppianScriptContext peekLambdaExecutionContext() {
        return lambdasExecutionContext.peek();
    }

    @Override
    public AppianScriptContext popLambdaExecutionContext() {
        return lambdasExecutionContext.pop();
    }

    public void setValidationLifeCycle(ValidationLifeCycle validationLifeCycle) {
        this.validationLifeCycle = validationLifeCycle;
    }

    @Override
    public ValidationLifeCycle getValidationLifeCycle() {
        return this.validationLifeCycle;
    }

    public ExpressionAggregatedDataCollector getExpressionAggregatedDataCollector() {
        if(collector == null) {
            collector = ApplicationContextHolder.getBean(ExpressionAggregatedDataCollector.class);
        }
        return collector;
    }

    /**
     * Like findServiceMatch, with additional fallbacks at the top level.
     */
    @Override
    protected <T> T findServiceMatchInner(ServiceContext serviceContext, String name, Class<T> serviceInterface) {

        // The parent chain is searched first, and any match found there is returned without the
        // fallbacks below.
        T match = super.findServiceMatchInner(serviceContext, name, serviceInterface);

        // a match found along the parent chain wins
        if (match != null) {
            return match;

        }

        // A ServiceContext request is answered by populating the i18n settings of the given
        // service context, not by a lookup; the populator is created once and reused.
        if (ServiceContext.class.equals(serviceInterface)) {
            // populate the i18n settings of the service context
            if (i18nSettingsPopulator == null) {
                i18nSettingsPopulator = new ServiceContextFactoryI18nSettingsPopulator();
            }

            return (T) i18nSettingsPopulator.populateI18nSettings(serviceContext);

        }

        if (serviceLookups == null) {
            // The provider map is built from the service context passed on the first miss and
            // reused afterwards, even when later calls pass a different one.
            serviceLookups = ServiceProvider.create(serviceContext);
        }

        Provider<?> provider = serviceLookups.get(serviceInterface);
        // When a provider is registered for the interface, a ProvisionException gives null without
        // trying the Spring fallback.
        if (provider != null) {
            try {
                return (T)provider.get();
            } catch (ProvisionException ignored) {
            }
            return null;
        }

        // fall back to Spring: by name and type if a name is given, otherwise by type
        try {
            // The Spring fallback looks up by type alone when no name is given, and by name and
            // type otherwise; any exception yields null.
            if(name == null) {
                return ApplicationContextHolder.getBean(serviceInterface);
            }
            return ApplicationContextHolder.getBean(name, serviceInterface);
        } catch (Exception e) {
        }
            return null;

    }

    @Override
    public SignalRegistry getSignalRegistry() {
        return this.signalRegistry;
    }

    @Override
    public ReactionActivationPointListener getReactionActivationPointListener() {
        return this.reactionActivationPointListener;
    }

    @Override
    public AppianScriptContextTop lift() {
        // The new top context shares this context's service context, bindings, default domain and
        // parent but none of its caches, listeners or save requests. Because it is lifted, the
        // bindings must be AppianBindingsTop or its constructor throws IllegalStateException.
        AppianScriptContextTop context = AppianScriptContextBuilder.init()
         .serviceContext(getServiceContext())
         .bindings(getBindings())
         .domain(getDefaultDomain())
         .parent(getAppianScriptParent())
         .lift()
         .buildTop();
        return context;
    }

    @Override
    public boolean useLiftedEvaluation() {
        // Lifted evaluation is suspended while a save request is set, even on a lifted context.
        return lifted && !isSaveMode();
    }

    @Override
    public void disableLiftFlagForTesting() {
        lifted = false;
    }

    @Override
    public boolean useLiftedEvaluationAndNotInsideSyntheticFunction() {
        return useLiftedEvaluation() && !isInsideSyntheticFunctionEval();
    }

    /**
     * Change propagation is required when lifted and not inside a synthetic function evaluation.
     */
    @Override
    public boolean requiresChangePropagation() {
        // Unlike useLiftedEvaluation, this ignores save mode: a lifted context outside a synthetic
        // function needs propagation even while saving.
        return lifted && !isInsideSyntheticFunctionEval();
    }

    @VisibleForTesting
    static class ServiceContextFactoryI18nSettingsPopulator implements I18nSettingsPopulator {

        @Override
        public ServiceContext populateI18nSettings(ServiceContext sc) {
            // Default populator; it delegates to ServiceContextFactory and returns the service
            // context that call produces.
            return ServiceContextFactory.populateServiceContextI18nSettings(sc);
        }

    }

    interface I18nSettingsPopulator {
        ServiceContext populateI18nSettings(ServiceContext serviceContext);
    }

    public String getPerformanceLogContext() {
        return performanceLogContext;
    }

    /**
     * Overrides the existing performance log context, and returns the old one.
     * @param performanceLogContext the new performance log context
     * @return the previous performance log context
     */
    public String setPerformanceLogContext(String performanceLogContext) {
        // Returning the old value lets a caller restore it after a nested section, so contexts can
        // be set and restored in LIFO order.
        String previousPerformanceLogContext = this.performanceLogContext;
        this.performanceLogContext = performanceLogContext;
        return previousPerformanceLogContext;
    }

    /**
     * Each entry is a {kind, name} pair; this stack and the custom-identifier stack below are
     * pushed and popped together and so always have the same depth.
     */
    private Deque<Object[]> loopEvaluations = new ArrayDeque<Object[]>();
    private Deque<Boolean> loopEvaluationsHasCustomIdentifiers = new ArrayDeque<Boolean>();

    @Override
    public void onLoopingFunctionStart(ReevaluationMetrics.Kind metricKind, String metricName, boolean hasCustomIdentifiers) {
        loopEvaluations.push(new Object[] { metricKind, metricName });
        loopEvaluationsHasCustomIdentifiers.push(hasCustomIdentifiers);
    }
    @Override
    public void onLoopingFunctionEnd() {
        // Calling this with no open looping function throws IllegalStateException, so both stacks
        // stay the same depth.
        Preconditions.checkState(insideLoopingFunction(), "Must be called after onLoopingFuncionStart");
        loopEvaluationsHasCustomIdentifiers.pop(); // need to pop state of whether custom identifiers or not as well as kind and name
        loopEvaluations.pop();
    }
    @Override
    public boolean insideLoopingFunction() {
        return !loopEvaluations.isEmpty();
    }
    @Override
    public boolean isUsingCustomIdentifiers() {
        // Callers must be inside a looping function; with empty stacks peek returns null, and
        // unboxing that null throws NullPointerException.
        return loopEvaluationsHasCustomIdentifiers.peek();
    }
    @Override
    public boolean insideLoopingFunction(ReevaluationMetrics.Kind kind, String name) {
        if (!insideLoopingFunction()) {
            return false;
        }
        // the innermost looping function
        Object[] top = loopEvaluations.peek();

        ReevaluationMetrics.Kind topKind = (ReevaluationMetrics.Kind) top[0];
        String topName = (String) top[1];
        // Only the innermost looping function is checked. The name test treats two nulls as equal,
        // so (BODY, null) matches a top entry of (BODY, null) but not (BODY, "x").
        return topKind.equals(kind) && (topName != null ? topName.equals(name) : name == null);
    }
    @Override
    public void assertNotInsideLoopingFunction() {
        // Loading a variable is allowed inside a looping function only when that innermost
        // function uses custom identifiers.
        if (insideLoopingFunction() && !isUsingCustomIdentifiers()) {
            throw new ExpressionRuntimeException(ErrorCode.LOAD_VARIABLE_INSIDE_LOOPING_FUNCTION);
        }
    }
    @Override
    public void pushRuleUuid(String ruleUuid) {
        ruleUuidStack.push(ruleUuid != null ? ruleUuid : "");
    }
    @Override
    public String peekRuleUuid() {
        // Returns null when the stack is empty and an empty string when the UUID pushed was null.
        return ruleUuidStack.peek();
    }
    @Override
    public void popRuleUuid() {
        // Throws NoSuchElementException on an empty stack, so each pop needs a matching push.
        ruleUuidStack.pop();
    }

    private MessageDigest createMd5MessageDigest() {
        try {
            // Any Java runtime must provide MD5, so a failure here is turned into an unchecked
            // IllegalStateException.
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
    /**
     * The component id is the MD5 digest of the evaluation path's UTF-8 string, encoded as 32
     * lowercase hex characters for the 16 digest bytes. The same path always yields the same id.
     */
    public String createComponentId(EvalPath evalPath) {
        String asString = evalPath.toString();
        final byte[] bytes;
        try {
            bytes = MD5.digest(asString.getBytes(Constants.UTF8));
        } catch (Exception e) {
            // The path string becomes the exception message, so a failure shows which path could
            // not be hashed.
            throw new RuntimeException(asString, e);
        }
        return Hex.encodeHexString(bytes);
    }
}
