/*
 * Evaluates function calls for an expression and can serve repeat calls from a per-instance result
 * cache. evalFunctionCall asks the wrapped call whether it may be cached. A cacheable call builds
 * a FunctionCallKey from its name and argument values and looks it up; on a miss it tries the
 * identity shortcut, and only then evaluates and stores the result. Internal calls delegate to an
 * Evaluable. External calls externalize their arguments and go through the portable function
 * evaluator, with type checks, registration, tracing and slow-call logging for customer plugin
 * functions. The two cache maps are created lazily together and cleared together under this
 * object's lock.
 */
package com.torneno.core.expr;

import com.torneno.common.monitoring.Stopwatch;
import com.torneno.core.configuration.PortableSailConfiguration;
import com.torneno.core.evaluationstatus.ESMemorySnapshot;
import com.torneno.core.evaluationstatus.EvaluationStatusService;
import com.torneno.core.evaluationstatus.EvaluationType;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.exceptions.UncheckedScriptException;
import com.torneno.core.expr.monitoring.CallSiteInfo;
import com.torneno.core.expr.monitoring.IllegalStateMetric;
import com.torneno.core.expr.monitoring.IllegalStatesMetricsObserver;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.UserUuidProvider;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.collections.ImmutableSet;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.ExpressionEnvironment;
import com.torneno.core.expr.tracing.AllowedSailFrameworkStringTags;
import com.torneno.core.expr.tree.FunctionCall;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.environments.minimal.PluginsRegister;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FunctionCallDelegate {

    /**
     * Limits how many results are stored per function name: with n counted from 0, results are
     * stored while n is 0 to 3, so a fifth distinct argument set for the same name is evaluated
     * but not stored. Cache hits do not change the count; only clearFunctionCallCache resets it.
     */
    private static final int MAX_CALLS_TO_CACHE = 4;

    /**
     * Shared by every instance. It is filled lazily from the first expression environment that
     * asks for it, or replaced through setPluginsRegister.
     */
    private static PluginsRegister PLUGINS_REGISTER;

    // Functions that must run on every call instead of being served from the result cache
    private static Set<String> UNCACHED = ImmutableSet.ofArray(new String[] {
            "resource_appian_array_internal",
            "loguseragent_appian_internal"
    });

    /**
     * Names the argument that a two-argument identity call asks for, together with the type that
     * the first argument is cast to instead of running the function.
     */
    static enum IdentityProperty {
        ID("id", Type.INTEGER),
        USERNAME("username", Type.STRING);

        private String property;
        private Type type;

        IdentityProperty(String property, Type type) {
            this.property = property;
            this.type = type;
        }

        public String getProperty() {
            return this.property;
        }

        public Type getType() {
            return this.type;
        }
    }

    /**
     * Maps a function name to the property that handleIdentityCall answers by casting. It is
     * filled only here, and a name absent from it always goes through normal evaluation.
     */
    private static final Map<String, IdentityProperty> IDENTITY_MAP = new HashMap<String, IdentityProperty>();
    static {
        IDENTITY_MAP.put("community", IdentityProperty.ID);
        IDENTITY_MAP.put("folder", IdentityProperty.ID);
        IDENTITY_MAP.put("forum", IdentityProperty.ID);
        IDENTITY_MAP.put("group", IdentityProperty.ID);
        IDENTITY_MAP.put("message", IdentityProperty.ID);
        IDENTITY_MAP.put("page", IdentityProperty.ID);
        IDENTITY_MAP.put("thread", IdentityProperty.ID);
        IDENTITY_MAP.put("topic", IdentityProperty.ID);
        IDENTITY_MAP.put("user", IdentityProperty.USERNAME);
    }

    /**
     * Set only after both maps exist, so any reader that sees true can use them. Because the field
     * is volatile, readers can skip the lock once it is set.
     */
    private transient volatile boolean resultCachesInitialized;
    /**
     * Keys are the copies made when a result is stored; values are the evaluated results.
     */
    private transient volatile ConcurrentMap<FunctionCallKey, Value> functionResultMap;
    /**
     * Number of results stored per function name, kept at or below MAX_CALLS_TO_CACHE.
     */
    private transient volatile ConcurrentMap<String, Integer> functionCallCount;

    /**
     * Does nothing before the first store, because the maps do not exist yet. Clearing both maps
     * under the lock also resets the per-name limit, so later calls can fill the cache again.
     */
    void clearFunctionCallCache() {
        if (resultCachesInitialized) {
            synchronized (this) {
                functionResultMap.clear();
                functionCallCount.clear();
            }
        }
    }

    /**
     * A non-cacheable call is evaluated directly; it never touches the maps or the identity
     * shortcut.
     */
    Value evalFunctionCall(FunctionCallWithContext functionCallWithContext, Session session) throws ScriptException {
        if (functionCallWithContext.shouldCache()) {
            return evalCacheableFunctionCall(functionCallWithContext, session);
        } else {
            return functionCallWithContext.eval();
        }

    }

    /**
     * Double-checked creation: the unlocked read skips the lock in the common case, and the check
     * inside the lock stops a second thread from replacing maps that another thread has already
     * created.
     */
    private void initFunctionResultMap() {
        if (resultCachesInitialized) {
            return;
        }
        synchronized (this) {
            if (!resultCachesInitialized) {
                functionCallCount = new ConcurrentHashMap<String, Integer>();
                functionResultMap = new ConcurrentHashMap<FunctionCallKey, Value>();
                // Written after both maps are assigned, so no reader sees true while a map is
                // still null.
                resultCachesInitialized = true;
            }
        }
    }

    /**
     * The order matters: a cache hit returns first, then the identity shortcut, and only a real
     * evaluation is stored. Identity results are never stored, so a repeated identity call repeats
     * the cast.
     */
    private Value evalCacheableFunctionCall(FunctionCallWithContext functionCallWithContext, Session session) throws ScriptException {
        String name = functionCallWithContext.getName();
        Value[] body = functionCallWithContext.getBody();

        // This key refers to the caller's argument values without cloning them; it serves only for
        // the lookup, and cacheFunctionCallResult stores a copy instead.
        FunctionCallKey functionCallKeyTemplate = new FunctionCallKey(name, body);
        Value result = checkFunctionCallResultCache(functionCallKeyTemplate);
        if (result != null) {
            return result;
        }

        Value identityCallResult = handleIdentityCall(name, body, session);
        if (identityCallResult != null) {
            return identityCallResult;
        }

        result = functionCallWithContext.eval();
        cacheFunctionCallResult(functionCallKeyTemplate, functionCallWithContext.getId(), body, result);
        return result;
    }

    /**
     * Returns null when the shortcut does not apply, which tells the caller to evaluate normally.
     * For example, for user(x, "username") there are two arguments, "user" maps to USERNAME, and
     * the second argument renders as "username", so x is cast to STRING.
     */
    private static Value handleIdentityCall(String name, Value[] body, Session session) {
        final int length = body.length;
        if (length == 2) {
            IdentityProperty identityProperty = IDENTITY_MAP.get(name);
            if (identityProperty != null && identityProperty.getProperty().equals(body[1].toString(session))) {
                /* the call matches 'xxx(x, {.id,.username})'
                 * Instead of calling the function, the argument is cast directly to the property's type.
                 */
                Type type = identityProperty.getType();
                // A list argument is cast to the list form of the property type, so the result
                // stays a list.
                if (body[0].getType().isListType()) {
                    type = type.listOf();
                }
                try {
                    return type.cast(body[0], session);
                } catch (InvalidTypeException itex) {
                    // A failed cast falls back to ordinary evaluation instead of raising an error.
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Returns null on a miss or when the caches do not exist yet. A hit needs an equal key,
     * meaning the same hash, the same name and equal argument values in the same positions.
     */
    private Value checkFunctionCallResultCache(FunctionCallKey functionCallKeyTemplate) {
        Value result = null;
        // Retrieve an existing result
        if (resultCachesInitialized) {
            if (null == functionResultMap) {
                throw new NullPointerException("externalFunctionResultMap");
            }
            result = functionResultMap.get(functionCallKeyTemplate);
        }
        return result;
    }

    // Keep a reference to the result, and note that it was returned
    private void cacheFunctionCallResult(FunctionCallKey functionCallKeyTemplate, Id id, Value[] body, Value result) {
        // Counting uses id.getKey(), which is also the name that evalCacheableFunctionCall put in
        // the key.
        String name = id.getKey();
        try {
            initFunctionResultMap();
            if (null == functionCallCount) {
                throw new NullPointerException("externalFunctionCallCount");
            }
            if (null == functionResultMap) {
                throw new NullPointerException("externalFunctionResultMap");
            }

            /*
             * Keep a count of the number of times this function was called in
             * this instance
             */

            Integer n = functionCallCount.getOrDefault(name, 0);
            if (null == n) {
                n = 0;
            }
            // Past the limit, the call is still logged but nothing new is stored. The stored key
            // is a copy whose non-null argument values are cloned, so the map does not hold the
            // caller's values.
            if (n < MAX_CALLS_TO_CACHE) {
                functionCallCount.put(name, n + 1);
                functionResultMap.put(functionCallKeyTemplate.copy(), result);
            }

            FunctionCall.log(name, body, "ext", result);
            
        } catch (Exception ex) {
            // Any failure while storing or logging, including the null checks above, is rethrown
            // as a FunctionException tied to the call's id.
            throw FunctionException.create(id, "Could not convert evaluation result: " + ex.getMessage(), ex);
        }
    }

    /**
     * Binds a call's name, keywords, argument values, calling context and path, so the call can be
     * evaluated later and asked whether its result may be cached. The name always comes from
     * id.getKey().
     */
    private static abstract class FunctionCallWithContext implements CapableOfCreatingCallSiteInfo {

        protected final EvalPath evalPath;
        protected final Id id;
        protected final String name;
        protected final String[] keywords;
        protected final Value[] body;
        protected final AppianScriptContext callingContext;
        /**
         * Passed into the CallSiteInfo for this call. External calls built without a line number
         * use -1.
         */
        protected final int lineNumber;

        private FunctionCallWithContext(EvalPath evalPath, AppianScriptContext callingContext, Id id, String[] keywords, Value[] body, int lineNumber) {
            this.evalPath = evalPath;
            this.callingContext = callingContext;
            this.id = id;
            this.keywords = keywords;
            this.body = body;
            this.name = id.getKey();
            this.lineNumber = lineNumber;
        }

        abstract Value eval() throws ScriptException;

        abstract boolean shouldCache();

        public EvalPath getEvalPath() {
            return evalPath;
        }

        public AppianScriptContext getCallingContext() {
            return callingContext;
        }

        public Id getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String[] getKeywords() {
            return keywords;
        }

        public Value[] getBody() {
            return body;
        }

        @Override
        public CallSiteInfo createCallSiteInfo(AppianScriptContext context, EvalPath evalPath) {
            return new CallSiteInfo(context, evalPath, lineNumber);
        }
    }

    /**
     * Calls whose evaluation is delegated to an Evaluable.
     */
    public static final class InternalFunctionCallWithContext extends FunctionCallWithContext {

        private final Evaluable evaluable;

        InternalFunctionCallWithContext(EvalPath evalPath, AppianScriptContext callingContext, Id id, String[] keywords, Value[] body, Evaluable evaluable,
                int lineNumber) {
            super(evalPath, callingContext, id, keywords, body, lineNumber);
            this.evaluable = evaluable;
        }

        @Override
        Value eval() throws ScriptException {
            return evaluable.eval(evalPath, keywords, body, callingContext);
        }

        @Override
        boolean shouldCache() {
            // Cacheable only when the Evaluable says it is cacheable, its resource-bound category
            // is parallelizable, and the path is not inside a substituted function.
            return evaluable.isCacheable() && evaluable.getResourceBoundCategory().isParallelizable() && !evalPath.isInsideSubstitutedFunction();
        }
    }

    /**
     * Calls that go through the portable function evaluator, with their argument values
     * externalized first.
     */
    public static final class ExternalFunctionCallWithContext extends FunctionCallWithContext {

        /**
         * Receives one comma-separated line for each slow customer plugin call, written by
         * logSlowCustomerPlugin.
         */
        private final static Logger SLOW_PLUGINS_LOG = LoggerFactory.getLogger("com.appian.perflogs.plugin-functions-slow");

        private final PortableSailConfiguration sailConfiguration;

        ExternalFunctionCallWithContext(EvalPath evalPath, AppianScriptContext callingContext, Id id, String[] keywords, Value[] body) {
            this(evalPath, callingContext, id, keywords, body, -1);
        }

        ExternalFunctionCallWithContext(EvalPath evalPath, AppianScriptContext callingContext, Id id, String[] keywords, Value[] body, int lineNumber) {
            super(evalPath, callingContext, id, keywords, body, lineNumber);
            // Read once, at construction; shouldLogPlugin later takes its slow-call thresholds
            // from this configuration.
            this.sailConfiguration = callingContext.getExpressionEnvironment().getSettingsProvider().getSailConfiguration();
        }

        @Override
        Value eval() {
            Session session = callingContext.getSession();
            // The converted arguments go into a new array and body is not changed, so the logging
            // below and the cache key still use the original values.
            Value[] externalizedValues = new Value[body.length];
            for (int i = 0; i < body.length; i++) {
                externalizedValues[i] = body[i].external(session);
            }

            Value result;
            try {
                result = doCallWithMetrics(externalizedValues);
            } catch (Exception e) {
                // An UncheckedScriptException is unwrapped, so the FunctionException carries the
                // message and cause of the exception underneath it.
                if (e instanceof UncheckedScriptException) {
                    e = (Exception)e.getCause();
                }
                throw FunctionException.create(id, e.getMessage(), e);
            }

            FunctionCall.log(name, body, "ext", result);

            return result;
        }

        @Override
        boolean shouldCache() {
            // Every external function is cacheable except the names in UNCACHED and calls made
            // inside a substituted function.
            return !UNCACHED.contains(name) && !evalPath.isInsideSubstitutedFunction();
        }

        private Value doCallWithMetrics(Value[] params) throws Exception {
            SafeTracer tracer = getCallingContext().getExpressionEnvironment().getTracer();
            ReevaluationMetrics reevaluationMetrics = getCallingContext().getExpressionEnvironment().getReevaluationMetrics();
            PortableFunctionEvaluator functionEvaluator = getCallingContext().getExpressionEnvironment().getPortableFunctionEvaluator();
            Set<String> customerPluginFunctions = functionEvaluator.getPortableFunctionEvaluatorCustomPluginFunctions();
            // The BODY timer starts before either branch and stops in finally, so it covers plugin
            // and non-plugin calls, including calls that throw.
            reevaluationMetrics.start(ReevaluationMetrics.Kind.BODY);
            try {
                // Only names that the evaluator lists as customer plugin functions get a span, a
                // name tag and the extra checks; all other names go straight to evaluate.
                if (customerPluginFunctions.contains(name)) {
                    try (CloseableSpan span = tracer.createCloseableSpan("externalPluginFunction")) {
                        tracer.setTag(AllowedSailFrameworkStringTags.externalPluginFunctionName, name);
                        Value result = evaluateCustomerPluginFunction(functionEvaluator, params);
                        // A null result gets no memory-weight tag.
                        if (!Value.isNull(result)) {
                            tracer.setTag("memory weight", Long.valueOf(result.getMemoryWeight()));
                        }
                        return result;
                    }
                } else {
                    return functionEvaluator.evaluate(evalPath, id, keywords, name, params, getCallingContext());
                }
            } finally {
                reevaluationMetrics.stop(ReevaluationMetrics.Kind.BODY);
            }
        }

        /**
         * Special handling is needed when evaluating customer plugins
         * If the function is a customer plugin, we need to:
         *  - verify that the plugin parameters are of allowed types
         *  - keep track of the plugins running in each evaluation
         *  - keep track of the duration of each call to a plugin in the context of an evaluation
         *  - mark slow plugins based on the duration of the plugin call or memory size of result
         *  - verify that the plugin result is of an allowed type
         */
        private Value evaluateCustomerPluginFunction(PortableFunctionEvaluator functionEvaluator, Value[] params) throws Exception {
            // The arguments are checked before any registration or timing, so a disallowed type
            // fails without the plugin running.
            verifyTypesUsedInCustomerPlugins(params);

            String effectiveUserName = getCallingContext().getEffectiveUsername();
            ExpressionEnvironment expressionEnvironment = getCallingContext().getExpressionEnvironment();
            UserUuidProvider userUuidProvider = expressionEnvironment.getUserUuidProvider();
            String userUuid = getUserUuid(effectiveUserName, userUuidProvider);
            Optional<PerEvaluationEvaluationMetrics> evaluationMetricsOptional = getCallingContext().getAppianTopParent().getEvaluationMetrics();
            // The snapshot is null when there are no evaluation metrics, no context id or no
            // status service, or when the lookup fails; the slow-call log then leaves its columns
            // blank.
            ESMemorySnapshot memorySnapshot = getEsMemorySnapshot(evaluationMetricsOptional.orElse(null), expressionEnvironment.getEvaluationStatusService(),
                    expressionEnvironment.getExpressionsMonitor().getIllegalStatesMetricsObserver());

            PluginsRegister pluginsRegister = getPluginsRegister(expressionEnvironment);

            //register the plugin in the context of the evaluation, if one exists
            evaluationMetricsOptional.ifPresent(EvaluationMetrics::incrementActivePluginCallCount);

            Stopwatch stopwatch = new Stopwatch();
            Value result;
            // The register entry lives only for the evaluate call. The finally block undoes the
            // active-count increment above even if the plugin throws, and the stopwatch is read
            // after the entry is closed.
            try (AutoCloseable _a = pluginsRegister.register(userUuid, name, stopwatch, memorySnapshot)) {
                result = functionEvaluator.evaluate(evalPath, id, keywords, name, params, getCallingContext());
            } finally {
                evaluationMetricsOptional.ifPresent(EvaluationMetrics::decrementActivePluginCallCount);
            }

            long evaluationMs = stopwatch.measureMillis();
            long resultSize = Value.getMemoryWeight(result);
            // Either threshold alone marks the call as slow. A slow call records a SLOW_PLUGIN
            // metric with its call site and writes a log line.
            if (shouldLogPlugin(evaluationMs, resultSize, sailConfiguration)) {
                CallSiteInfo callSiteInfo = createCallSiteInfo(getCallingContext(), evalPath);
                expressionEnvironment.getExpressionsMonitor().getIllegalStatesMetricsObserver().observe(IllegalStateMetric.SLOW_PLUGIN, callSiteInfo, "result size: " + resultSize);
                logSlowCustomerPlugin(memorySnapshot, name, userUuid, evaluationMs, resultSize);
            }

            // The result gets the same type check as the arguments, but only after the slow-call
            // check, so a slow call with a disallowed result is still logged before the exception
            // is thrown.
            verifyTypesUsedInCustomerPlugins(result);
            return result;
        }

        private static String getUserUuid(String effectiveUserName, UserUuidProvider userUuidProvider) {
            try {
                // A missing user name, or a NullPointerException from the provider, yields a null
                // uuid, which is then passed to the register and the log.
                return effectiveUserName != null ? userUuidProvider.getCurrentUserUuid(effectiveUserName) : null;
            } catch (NullPointerException e) {
                return null;
            }
        }

        /**
         * Any missing input returns null instead of failing. An IllegalArgumentException from the
         * status service is counted as ESID_NOT_FOUND and also yields null.
         */
        private static ESMemorySnapshot getEsMemorySnapshot(EvaluationMetrics evaluationMetrics, EvaluationStatusService evaluationStatusService, IllegalStatesMetricsObserver illegalStatesMetricsObserver) {
            if (evaluationMetrics == null) {
                return null;
            }

            Optional<Long> contextId = evaluationMetrics.getContextId();
            if (!contextId.isPresent()) {
                return null;
            }

            if (evaluationStatusService == null) {
                return null;
            }
            try {
                String esId = evaluationStatusService.getEsIdByContextId(contextId.get());
                return esId != null ? evaluationStatusService.getMemorySnapshot(esId) : null;
            } catch (IllegalArgumentException e) {
                illegalStatesMetricsObserver.observe(IllegalStateMetric.ESID_NOT_FOUND);
                return null;
            }
        }

        /**
         * A negative threshold turns that test off. With thresholdMs at 500, a 700 ms call is
         * slow; a 300 ms call is slow only if its size reaches the size threshold. The size
         * threshold is configured in AMU and converted to raw weight before it is compared with
         * resultSize.
         */
        private static boolean shouldLogPlugin(long evaluationMs, long resultSize,
                PortableSailConfiguration sailConfiguration) {
            long thresholdMs = sailConfiguration.getSlowPluginsLogThresholdMs();
            long thresholdResultSize = EvaluationMetrics.amuToRawMemoryWeight(
                    sailConfiguration.getSlowPluginsLogResultSizeThreshold()
            );
            return (thresholdMs >= 0 && evaluationMs >= thresholdMs)
                    || (thresholdResultSize >= 0 && resultSize >= thresholdResultSize);
        }

        private static void logSlowCustomerPlugin(ESMemorySnapshot memorySnapshot, String functionName, String userUuid, long totalTimeMs, long resultSize) {
            // The size is converted back to AMU, so the log uses the same unit as the
            // configuration.
            long logResultSize = EvaluationMetrics.rawMemoryWeightToAMU(resultSize);

            // Comma separated values. If memory snapshot is not present, leave CSV column blank
            if (memorySnapshot == null) {
                // Both branches write ten columns: user uuid, function name, six snapshot columns
                // (left empty here), time in ms and size in AMU.
                SLOW_PLUGINS_LOG.info("{},{},,,,,,,{},{}", userUuid, functionName, totalTimeMs, logResultSize);
            } else {
                EvaluationType evaluationType = memorySnapshot.getEvaluationType();
                // Designer evaluations are not logged, although the caller has already recorded
                // the slow-plugin metric for them.
                if (EvaluationType.EXPRESSION_RULE_DESIGNER.equals(evaluationType)
                    || EvaluationType.INTERFACE_DESIGNER.equals(evaluationType)
                    || EvaluationType.DESIGNER.equals(evaluationType)) {
                    return; // don't log for designer evaluations
                }

                SLOW_PLUGINS_LOG.info("{},{},{},{},{},{},{},{},{},{}",
                    userUuid,
                    functionName,
                    valueOrBlankIfNull(evaluationType.getLogName()),
                    valueOrBlankIfNull(memorySnapshot.getObjectUuid()),
                    valueOrBlankIfNull(memorySnapshot.getRecordInstanceId()),
                    valueOrBlankIfNull(memorySnapshot.getRecordViewStub()),
                    valueOrBlankIfNull(memorySnapshot.getProcessId()),
                    valueOrBlankIfNull(memorySnapshot.getTaskId()),
                    totalTimeMs,
                    logResultSize
                );
            }
        }

        private static String valueOrBlankIfNull(String value) {
            return value != null ? value : "";
        }
    }

    /**
     * Throws on the first value whose getNonPluginType is present, naming that type. Null values
     * are skipped, so a null plugin result passes.
     */
    private static void verifyTypesUsedInCustomerPlugins(Value... params) {
        for (Value param : params) {
            if (param != null) {
                Optional<Type> nonPluginType = param.getNonPluginType();
                nonPluginType.ifPresent((type) -> {
                    throw new ExpressionRuntimeException(ErrorCode.INVALID_TYPE_IN_PLUGIN, new Object[] {type.getTypeName()});
                });
            }
        }
    }

    /**
     * The first environment to reach this supplies the register for all later calls from any
     * environment, until setPluginsRegister replaces it.
     */
    private static PluginsRegister getPluginsRegister(ExpressionEnvironment expressionEnvironment) {
        if (PLUGINS_REGISTER == null) {
            PLUGINS_REGISTER = expressionEnvironment.getPluginsRegister();
        }
        return PLUGINS_REGISTER;
    }

    /**
     * Returns the register that was there before, which is null if none had been set yet.
     */
    static PluginsRegister setPluginsRegister(PluginsRegister pluginsRegister) {
        PluginsRegister oldPluginsRegister = PLUGINS_REGISTER;
        PLUGINS_REGISTER = pluginsRegister;
        return oldPluginsRegister;
    }
}
