/*
 * A special function that memoizes its value argument per evaluation path in a shared cache,
 * holding one size-calculating map of SailCacheState entries per context cache key. Arguments are
 * evaluated lazily: evalInner maps keywords or positions to parameter indices, evalKnownParams
 * evaluates the boolean flags and the refreshOnChangeOf hash, and the value is evaluated again
 * only on the save path, on a cache miss, or when the hash changed. doNonCachedEval stores the
 * fresh result and drops the entry when a SaveCompleted passes through with refreshAfterSave set.
 * The static reactionTriggered clears entries flagged to refresh after reactions. Entries go
 * through copy() on both read and write.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.cache.PortableAppianCacheFactory;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.SaveCompleted;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.monitoring.IllegalStateMetric;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.PublicSpecialFunction;
import com.torneno.core.expr.tree.SpecialFactory;
import com.torneno.core.expr.tree.SpecialFunction;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.environments.core.CanCalculateByteSize;
import com.torneno.environments.core.SizeCalculatingMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;

/**
 * Caches the result of its value parameter per evaluation path in the
 * session's SAIL cache.
 */
public final class Cache extends PublicSpecialFunction {
    public static final String FN_NAME = "cache" +  "_appian_internal";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    /**
     * Name of the cache configuration looked up in the factory; the static reactionTriggered
     * repeats this lookup so it reaches the same cache as the instances.
     */
    private static final String SAIL_CACHE_FUNCTION_CACHE_KEY = "appian/cache/jcs-sailCacheFunction-config.ccf";
    /**
     * Null when the evaluation environment has no cache factory; then every get, put and remove
     * does nothing and the value is evaluated on each call.
     */
    private final com.torneno.cache.Cache sailCacheFunction;

    private static final String REFRESH_AFTER_SAVE = "refreshAfterSave";
    private static final String REFRESH_ON_CHANGE_OF = "refreshOnChangeOf";
    private static final String REFRESH_AFTER_REACTION = "refreshAfterReaction";
    private static final String REFRESH_AFTER_ACTIVATE = "refreshAfterExternalReactionActivated";
    private static final String VALUE = "value";

    /**
     * Same order as the positions evalInner assigns without keywords, so positionally the value
     * must be the fifth argument.
     */
    private static final String[] KEYWORDS = { REFRESH_AFTER_SAVE, REFRESH_ON_CHANGE_OF,
            REFRESH_AFTER_REACTION, REFRESH_AFTER_ACTIVATE, VALUE };

    /**
     * Marks a parameter that was not supplied; the code tests indices with >= 0 or < 0 against it.
     */
    private static final int NOT_FOUND = -1;

    @Override
    public String[] getKeywords() {
        return KEYWORDS;
    }

    /**
     * Gives the parser a way to build either a bare instance named after the function or one bound
     * to parsed source, id and arguments.
     */
    public static SpecialFactory getSpecialFactory() {
        return new SpecialFactory() {
            @Override public SpecialFunction newInstance() {
                return new Cache();
            }

            @Override public SpecialFunction newInstance(TokenText source, Id id, Args args) {
                return new Cache(source, id, args);
            }
        };
    }

    public Cache() {
        this(null, null, new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
    }

    public Cache(TokenText source, Id id, Args args) {
        this(null, null, source, id, args);
    }

    private Cache(
            EvalPath lexicalEvalPath, AppianScriptContext lexicalContext,
            TokenText source, Id id, Args args
    ) {
        super(lexicalEvalPath, lexicalContext, source, id, args);
        // The cache is looked up once per construction; copies made for a new body or cast type
        // share that reference.
        sailCacheFunction = getSailCacheFunction();
    }

    private static com.torneno.cache.Cache getSailCacheFunction() {
        PortableAppianCacheFactory cacheFactory = EvaluationEnvironment.getAppianCacheFactory();
        return cacheFactory == null? null : cacheFactory.getCache(SAIL_CACHE_FUNCTION_CACHE_KEY);
    }

    protected Cache(Cache copy, Type castType) {
        super(copy, castType);
        this.sailCacheFunction = copy.sailCacheFunction;
    }

    private Cache(Cache copy, Tree[] body) {
        super(copy, body);
        this.sailCacheFunction = copy.sailCacheFunction;
    }

    @Override
    public Cache withChildren(Tree[] body) {
        return new Cache(this, body);
    }

    @Override
    public Cache withCastType(Type castType) {
        // Returns this when the cast type is unchanged, avoiding a needless copy.
        return (sameCastType(castType))? this : new Cache(this, castType);
    }

    @Override
    protected Cache defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
        // The deferred instance keeps source, id and args but captures the lexical path and
        // context, and looks the cache up again through the private constructor.
        return new Cache(lexicalEvalPath, lexicalContext, super.source, super.id, super.args);
    }

    @Override
    public Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
        // Metrics stop in finally so the FUNCTION timing is closed even when evaluation throws,
        // including a SaveCompleted.
        ReevaluationMetrics reevaluationMetrics = context.getExpressionEnvironment().getReevaluationMetrics();
        reevaluationMetrics.start(ReevaluationMetrics.Kind.FUNCTION, FN_ID.getName());
        try {
            return evalInner(context, body, evalPath);
        } finally {
            reevaluationMetrics.stop(ReevaluationMetrics.Kind.FUNCTION, FN_ID.getName());
        }
    }

    /**
     * Returns null when there is no context key, no cache, no map for this context or no entry for
     * this path; otherwise a copy of the stored entry.
     */
    private SailCacheState getCache(String contextCacheKey, String sailCacheKey) {
        if (contextCacheKey == null
                || sailCacheFunction == null) {
            return null;
        }
        @SuppressWarnings("unchecked") SizeCalculatingMap<String, SailCacheState> sessionCache = (SizeCalculatingMap<String, SailCacheState>) sailCacheFunction.get(contextCacheKey);
        if (sessionCache == null) {
            return null;
        }
        SailCacheState sailCacheState = sessionCache.get(sailCacheKey);
        return sailCacheState==null? null : sailCacheState.copy();
    }

    private void putCache(String contextCacheKey, String sailCacheKey, SailCacheState sailCacheState) {
        if (contextCacheKey == null
                || sailCacheFunction == null) {
            return;
        }
        @SuppressWarnings("unchecked") SizeCalculatingMap<String, SailCacheState> sessionCache = (SizeCalculatingMap<String, SailCacheState>) sailCacheFunction.get(contextCacheKey);
        if (sessionCache == null) {
            // The first entry for a context creates its map; fastPut below stores it under the
            // context key.
            sessionCache = new SizeCalculatingMap<String, SailCacheState>();
        }
        sessionCache.put(sailCacheKey, sailCacheState.copy());
        // The map is put back after each change instead of relying only on mutating the fetched
        // map.
        sailCacheFunction.fastPut(contextCacheKey, sessionCache);
    }

    private void removeCache(String contextCacheKey, String sailCacheKey) {
        if (contextCacheKey == null
                || sailCacheFunction == null) {
            return;
        }
        SizeCalculatingMap sessionCache = (SizeCalculatingMap) sailCacheFunction.get(contextCacheKey);
        if (sessionCache == null) {
            return;
        }
        sessionCache.remove(sailCacheKey);
        // The map is written back even if the path had no entry.
        sailCacheFunction.fastPut(contextCacheKey, sessionCache);
    }

    /**
     * Static so it can run without a Cache instance; it fetches the cache itself and does nothing
     * without a context key, cache or map.
     */
    public static void reactionTriggered(String contextCacheKey, boolean externalReactionActivated) {
        com.torneno.cache.Cache sailCacheFunction = getSailCacheFunction();

        if (contextCacheKey == null
                || sailCacheFunction == null) {
            return;
        }
        @SuppressWarnings("unchecked") SizeCalculatingMap<String, SailCacheState> sessionCache = (SizeCalculatingMap<String, SailCacheState>) sailCacheFunction.get(contextCacheKey);
        if (sessionCache == null) {
            return;
        }
        List<String> clearCacheKeys = new ArrayList<String>();
        boolean anySurvive = false;
        for (Entry<String, SailCacheState> entry : sessionCache.entrySet()) {
            SailCacheState sailCacheState = entry.getValue();
            // An entry is dropped when it refreshes after any reaction, or when an external
            // reaction was activated and it refreshes on that; with the defaults (reaction false,
            // activate true) an entry survives a plain reaction but is cleared by an external
            // activation.
            if (sailCacheState.isRefreshAfterReaction() || (externalReactionActivated && sailCacheState.isRefreshAfterExternalReactionActivated())) {
                clearCacheKeys.add(entry.getKey());
            } else {
                anySurvive = true;
            }
        }
        // When no entry survives, including an empty map, the whole context key is removed instead
        // of storing an empty map.
        if (!anySurvive) {
            sailCacheFunction.remove(contextCacheKey);
        } else {
            // Nothing is written back when no entry was cleared.
            if (clearCacheKeys.size() > 0) {
                for (String clearCacheKey : clearCacheKeys) {
                    sessionCache.remove(clearCacheKey);
                }
                sailCacheFunction.fastPut(contextCacheKey, sessionCache);
            }
        }
    }

    /**
     * These overloads resolve the context's cache key; a null key disables caching for that
     * context.
     */
    private SailCacheState getCache(AppianScriptContext context, String sailCacheKey) {
        return getCache(context.getCacheKey(), sailCacheKey);
    }

    private void putCache(AppianScriptContext context, String sailCacheKey, SailCacheState sailCacheState) {
        putCache(context.getCacheKey(), sailCacheKey, sailCacheState);
    }

    private void removeCache(AppianScriptContext context, String sailCacheKey) {
        removeCache(context.getCacheKey(), sailCacheKey);
    }

    /**
     *
     * @throws ScriptException
     *             In case the body has fewer than 1 or more than 5 parameters
     */
    private Value evalInner(AppianScriptContext context, Tree[] body, EvalPath evalPath) throws ScriptException {
        // Up to five parameters are allowed, but positional mode with fewer than five fails below
        // with "Missing value".
        ParameterCountException.check(body, 1, 5);
        int refreshAfterSaveParamIndex   = NOT_FOUND;
        int refreshOnChangeOfParamIndex  = NOT_FOUND;
        int valueParamIndex              = NOT_FOUND;
        int refreshAfterReactionParamIndex = NOT_FOUND;
        int refreshAfterActivateParamIndex = NOT_FOUND;
        boolean useKeywords = false;
        if (keywords != null
                && keywords.length > 0) {
            useKeywords = true;
            int length = keywords.length;
            String keyword;
            // Each keyword records its own index; with keywords {value, refreshAfterSave} the
            // value index is 0 and refreshAfterSave is 1.
            for (int i = 0; i < length; i++) {
                keyword = keywords[i];
                if (REFRESH_AFTER_SAVE.equals(keyword)) {
                    refreshAfterSaveParamIndex   = i;
                } else if (REFRESH_ON_CHANGE_OF.equals(keyword)) {
                    refreshOnChangeOfParamIndex  = i;
                } else if (VALUE.equals(keyword)) {
                    valueParamIndex              = i;
                } else if (REFRESH_AFTER_REACTION.equals(keyword)) {
                    refreshAfterReactionParamIndex = i;
                } else if (REFRESH_AFTER_ACTIVATE.equals(keyword)) {
                    refreshAfterActivateParamIndex = i;
                } else {
                    // An unknown keyword throws IllegalArgumentException carrying the keyword, not
                    // a ScriptException.
                    throw new IllegalArgumentException(keyword);
                }
            }
        } else {
            // Positional mode assigns each index that the body supplies; the rest stay NOT_FOUND.
            refreshAfterSaveParamIndex   = body.length > 0 ? 0 : NOT_FOUND;
            refreshOnChangeOfParamIndex  = body.length > 1 ? 1 : NOT_FOUND;
            refreshAfterReactionParamIndex = body.length > 2 ? 2 : NOT_FOUND;
            refreshAfterActivateParamIndex = body.length > 3 ? 3 : NOT_FOUND;
            valueParamIndex              = body.length > 4 ? 4 : NOT_FOUND;
        }
        // Reached in keyword mode without a value keyword, or in positional mode with fewer than
        // five parameters.
        if (valueParamIndex < 0) {
            throw new IllegalArgumentException("Missing value");
        }
        return evalKnownParams(
                context, body, evalPath, useKeywords, refreshAfterSaveParamIndex, refreshOnChangeOfParamIndex,
                refreshAfterReactionParamIndex, refreshAfterActivateParamIndex, valueParamIndex);
    }

    private boolean determineBooleanParameter(
            AppianScriptContext context, ReevaluationMetrics reevaluationMetrics,
            Tree[] body, EvalPath evalPath, boolean useKeywords, int paramIndex, String keyword,
            boolean defaultBooleanValue
    ) throws ScriptException {
        // Absent parameters keep the caller's default: refreshAfterSave and refreshAfterActivate
        // default to true, refreshAfterReaction to false.
        boolean hasParameter = (paramIndex >= 0);
        boolean booleanValue = defaultBooleanValue;
        if (hasParameter) {
            // Metrics and the child eval path use the keyword name in keyword mode and the
            // position otherwise, matching how the argument was supplied.
            reevaluationMetrics.startParam(paramIndex, useKeywords? keyword : null);
            try {
                Value paramValue =
                        body[paramIndex].eval(useKeywords? evalPath.addKeyword(keyword) : evalPath.addPosition(paramIndex), context)
                                .dereference();
                // The result is dereferenced before its boolean value is read.
                booleanValue = (paramValue.booleanValue());
            } finally {
                reevaluationMetrics.stopParam(paramIndex, useKeywords? keyword : null);
            }
        }
        return booleanValue;
    }

    private Value evalKnownParams(
            AppianScriptContext context, Tree[] body, EvalPath evalPath, boolean useKeywords,
            int refreshAfterSaveParamIndex, int refreshOnChangeOfParamIndex, int refreshAfterReactionParamIndex,
            int refreshAfterActivateParamIndex, int valueParamIndex
    ) throws ScriptException {
        ReevaluationMetrics reevaluationMetrics = context.getExpressionEnvironment().getReevaluationMetrics();
        // The three flags are evaluated before the cache lookup, so their expressions run on hits
        // as well as misses.
        boolean refreshAfterSave = determineBooleanParameter(
                context, reevaluationMetrics, body, evalPath, useKeywords, refreshAfterSaveParamIndex,
                REFRESH_AFTER_SAVE, true);
        boolean refreshAfterReaction = determineBooleanParameter(
                context, reevaluationMetrics, body, evalPath, useKeywords, refreshAfterReactionParamIndex,
                REFRESH_AFTER_REACTION, false);
        boolean refreshAfterActivate = determineBooleanParameter(
                context, reevaluationMetrics, body, evalPath, useKeywords, refreshAfterActivateParamIndex,
                REFRESH_AFTER_ACTIVATE, true);
        // On the save path the value is always evaluated again, whatever is cached.
        boolean live = evalPath.isOnSavePath();
        // The coded evaluation path is the entry key, so cache calls at different paths keep
        // separate entries in the same context map.
        String cacheKeyString = evalPath.toCodedString(context);
        boolean hasRefreshOnChangeOfParam = (refreshOnChangeOfParamIndex >= 0);
        Long refreshOnChangeOfHash = null;
        SailCacheState sailCacheState = getCache(context, cacheKeyString);
        if (hasRefreshOnChangeOfParam) {
            String metricsKeyword = useKeywords ? REFRESH_ON_CHANGE_OF : null;
            reevaluationMetrics.startParam(refreshOnChangeOfParamIndex, metricsKeyword);
            try {
                EvalPath refreshOnChangeOfParamEvalPath = useKeywords ? evalPath.addKeyword(REFRESH_ON_CHANGE_OF) :
                        evalPath.addPosition(refreshOnChangeOfParamIndex);
                // Only a 64-bit hash of the trigger value is kept for comparison, not the value
                // itself.
                refreshOnChangeOfHash = body[refreshOnChangeOfParamIndex].eval(refreshOnChangeOfParamEvalPath, context).dereference().calculate64BitHash();
            } finally {
                reevaluationMetrics.stopParam(refreshOnChangeOfParamIndex, metricsKeyword);
            }
            // The comparison runs only with an entry present and not already live; a stored hash
            // of 5 against a new hash of 7 forces re-evaluation, while a stored null hash never
            // does.
            if (
                    sailCacheState!=null
                    && !live
            ) {
                Long cachedTriggerValueHash = sailCacheState.getRefreshOnChangeOfHash();
                if (cachedTriggerValueHash!=null) {
                    live = !cachedTriggerValueHash.equals( refreshOnChangeOfHash );
                }
            }
        }
        // Evaluates the value when live or on a miss; otherwise the cached copy is returned
        // without evaluating the value argument.
        if (
                live
                ||
                sailCacheState == null
        ) {
            // Not in cache
            String metricsKeyword = useKeywords ? VALUE : null;
            reevaluationMetrics.startParam(valueParamIndex, metricsKeyword);
            try {
                EvalPath valueParamEvalPath =
                        useKeywords ? evalPath.addKeyword(VALUE) : evalPath.addPosition(valueParamIndex);
                return doNonCachedEval(
                        context, body[valueParamIndex], valueParamEvalPath, refreshAfterSave, refreshAfterReaction, refreshAfterActivate, cacheKeyString, refreshOnChangeOfHash);
            } finally {
                reevaluationMetrics.stopParam(valueParamIndex, metricsKeyword);
            }
        } else {
            // in cache
            return sailCacheState.getValueToCacheAndReturn();
        }
    }

    private Value doNonCachedEval(
            AppianScriptContext context, Tree valueParam, EvalPath evalPath, boolean refreshAfterSave,
            boolean refreshAfterReaction, boolean refreshAfterActivate, String cacheKeyString, Long refreshOnChangeOfHash) throws ScriptException {
        try {
            // The value is evaluated before anything is stored; an exception other than
            // SaveCompleted leaves any existing entry as it was.
            Value valueToCacheAndReturn =
                    valueParam.eval(evalPath, context).dereference();
            try {
                // The new entry records this evaluation's trigger hash, so the next call compares
                // against it.
                putCache(context, cacheKeyString,
                         new SailCacheState(valueToCacheAndReturn, refreshOnChangeOfHash, refreshAfterReaction, refreshAfterActivate));
            } catch (Exception e) {
                // A failure to store is reported to the illegal-state metrics and swallowed, and
                // the freshly evaluated value is still returned.
                context.getExpressionEnvironment().getExpressionsMonitor().getIllegalStatesMetricsObserver().observe(IllegalStateMetric.GENERIC_ILLEGAL_STATE, createCallSiteInfo(context, evalPath), e, "Exception thrown when adding entry to sailCacheFunction. This will result in a performance degredation.");
            }
            return valueToCacheAndReturn;
        } catch (SaveCompleted saveCompleted) {
            // A SaveCompleted from the value removes this path's entry only when refreshAfterSave
            // is true, and is always rethrown.
            if (refreshAfterSave) {
                removeCache(context, cacheKeyString);
            }
            throw saveCompleted;
        }
    }

    @Override
    public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
        /* It will never be evaluated this way. Instead, evalInner will be called so that parameters can be lazily evaluated */
        throw new ParseTreeException("Cannot evaluate the 'cache' function with pre-evaluated parameters").inSpan(this).inFunction(FN_ID);
    }

    /**
     * One cached result with its trigger hash and reaction flags; its size comes from the value's
     * memory weight so SizeCalculatingMap can account for it.
     */
    private static final class SailCacheState implements Serializable, CanCalculateByteSize {
        private static final long serialVersionUID = 1L;
        private final Value valueToCacheAndReturn;
        private final Long refreshOnChangeOfHash;
        private final boolean refreshAfterReaction;
        private final boolean refreshAfterExternalReactionActivated;

        public SailCacheState(Value valueToCacheAndReturn, Long refreshOnChangeOfHash, boolean refreshAfterReaction,
                              boolean refreshAfterActivate) {
            // A null value is rejected, so every stored entry has a value that copy() can clone.
            if (valueToCacheAndReturn == null) {
                throw new NullPointerException("valueToCacheAndReturn");
            }
            this.valueToCacheAndReturn = valueToCacheAndReturn;
            this.refreshOnChangeOfHash = refreshOnChangeOfHash;
            this.refreshAfterReaction = refreshAfterReaction;
            this.refreshAfterExternalReactionActivated = refreshAfterActivate;
        }

        public Value getValueToCacheAndReturn() {
            return this.valueToCacheAndReturn;
        }

        public Long getRefreshOnChangeOfHash() {
            return this.refreshOnChangeOfHash;
        }

        public boolean isRefreshAfterReaction() {
            return this.refreshAfterReaction;
        }

        public boolean isRefreshAfterExternalReactionActivated() {
            return this.refreshAfterExternalReactionActivated;
        }

        public SailCacheState copy() {
            // Clones the value; the hash and flags are immutable and shared as they are.
            return new SailCacheState(this.valueToCacheAndReturn.clone(), this.refreshOnChangeOfHash, this.refreshAfterReaction, this.refreshAfterExternalReactionActivated);
        }

        @Override
        public int getSizeInBytes() {
            // The long memory weight is narrowed with a plain cast, so weights beyond int range
            // wrap.
            return (int) valueToCacheAndReturn.getMemoryWeight();
        }
    }
}
