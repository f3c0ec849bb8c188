package com.torneno.core.expr.tree;

import com.torneno.cache.CacheWriteException;
import com.torneno.core.data.AsyncValue;
import com.torneno.core.expr.AppianBindingsTop;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.AppianScriptContextChildWithLoadStorage;
import com.torneno.core.expr.AppianScriptContextTop;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenCollection;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.async.AsyncVariableConstants;
import com.torneno.core.expr.async.AsyncVariableResultsCacheService;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.AsyncValueSignal;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.sail.UiSourceBindings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An AsyncVariableValueTree is a special tree that handles the evaluation of an asynchronous variable.
 * It has a synchronous and asynchronous operation mode.
 *
 * If synchronously evaluating (always synchronous, or the cache service reports a fallback):
 * then simply evaluate the variable value and return it.
 *
 * If asynchronously evaluating:
 *  If the cached result for the cacheKey is complete, the cached value is returned.
 *  Otherwise the cacheKey is registered as in flight on the top context; if the status is unknown or a
 *  refresh was triggered, a new asynchronous evaluation of the body is enqueued. In both cases an
 *  AsyncValue sentinel is returned.
 */
public class AsyncVariableValueTree extends Tree {
    private static final Logger LOG = LoggerFactory.getLogger(AsyncVariable.class);
    private static final String EXPRESSION_KEYWORD = "asyncExpression";

    private final String cacheKey;
    private final Tree variableValueTree;
    private final AsyncVariableResultsCacheService cacheService;
    /**
     * When true, cacheKey and cacheService are null; getStatus checks this flag first, so the
     * cache service is never touched in that mode.
     */
    public final boolean alwaysSynchronous;
    /**
     * Checked before the cache status, so a triggered refresh re-enqueues evaluation even when the
     * cache reports COMPLETE.
     */
    private boolean refreshNeeded = false;

    /**
     * Normal constructor to use for async variables, backed by the given cache key and cache service
     */
    public AsyncVariableValueTree(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source,
                                  Tree variableValueTree, String cacheKey, AsyncVariableResultsCacheService cacheService) {
        // The value tree is also passed as the single body child, so getBody()[0] in evalAsync and
        // appendBodyString is this same tree.
        super(lexicalEvalPath, lexicalContext, source, variableValueTree);
        this.cacheKey = cacheKey;
        this.cacheService = cacheService;
        this.variableValueTree = variableValueTree;
        this.alwaysSynchronous = false;
    }

    /**
     * Private constructor that creates a special AsyncVariableValueTree that is always evaluated synchronously.
     */
    private AsyncVariableValueTree(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Tree variableValueTree) {
        super(lexicalEvalPath, lexicalContext, source, variableValueTree);
        this.cacheKey = null;
        this.cacheService = null;
        this.variableValueTree = variableValueTree;
        this.alwaysSynchronous = true;
    }

    /**
     * Creates a special AsyncVariableValueTree that is always evaluated synchronously.
     */
    public static AsyncVariableValueTree synchronousEval(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Tree variableValueTree) {
        return new AsyncVariableValueTree(lexicalEvalPath, lexicalContext, source, variableValueTree);
    }

    @Override
    public Tree withCastType(Type castType) {
        // This tree cannot be copied with another cast type; callers must not rely on withCastType
        // here.
        throw new UnsupportedOperationException();
    }

    @Override
    public Tree withChildren(Tree[] body) {
        // Children cannot be replaced, because the body must stay the single value tree given at
        // construction.
        throw new UnsupportedOperationException();
    }


    @Override
    protected Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException {
        // The pre-evaluated parameter values are ignored; the tree is evaluated as usual
        return eval0(evalPath, context);
    }

    // Marks this async variable so that its value is re-evaluated on the next evaluation
    public void triggerRefresh() {
        this.refreshNeeded = true;
    }

    @Override
    protected Value eval0(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
        // Decide which phase of asynchronous variable evaluation we are in
        final AsyncVariableConstants.AsyncVariableStatus asyncVariableStatus = getStatus();

        if (asyncVariableStatus == AsyncVariableConstants.AsyncVariableStatus.FALLBACK_TO_SYNCHRONOUS) {
            // Evaluate the variable value non-asynchronously
            return variableValueTree.eval(evalPath, context);
        }
        if (asyncVariableStatus == AsyncVariableConstants.AsyncVariableStatus.COMPLETE) {
            // The cache associated with the cacheKey already holds the result
            return cacheService.getCachedResultValue(cacheKey);
        }
        // The result is not available yet
        final AppianScriptContextTop contextTop = context.getAppianTopParent();
        // Keep track of which keys are being actively evaluated (currentAsyncInFlightTaskKeys)
        contextTop.addCurrentAsyncInFlightTaskKeys(cacheKey);

        // Any other status means an evaluation is already queued or running, so only the sentinel
        // is returned.
        if (asyncVariableStatus == AsyncVariableConstants.AsyncVariableStatus.UNKNOWN || asyncVariableStatus == AsyncVariableConstants.AsyncVariableStatus.REFRESH) {
            // Enqueue a new asynchronous evaluation if no evaluation is currently in progress
            // or if it needs to be refreshed
            evaluateAsynchronously(evalPath, context, contextTop);
            refreshNeeded = false;
        }

        // Return an AsyncValue sentinel while the asynchronous variable is evaluating
        return new AsyncValue();
    }

    private AsyncVariableConstants.AsyncVariableStatus getStatus() {
        if (alwaysSynchronous) {
            return AsyncVariableConstants.AsyncVariableStatus.FALLBACK_TO_SYNCHRONOUS;
        }
        // Always re-evaluate if a refresh was triggered
        if (refreshNeeded) {
            return AsyncVariableConstants.AsyncVariableStatus.REFRESH;
        }
        return cacheService.getEvaluationStatus(cacheKey);
    }

    /**
     * Writes the initial cache entry before enqueueing, so it exists under this epoch before the
     * task can write its result.
     */
    private void evaluateAsynchronously(EvalPath evalPath, AppianScriptContext context, AppianScriptContextTop contextTop) {
        // Initialize the cache value for the current flow evaluation epoch
        final int evalId = contextTop.getBindings().get(UiSourceBindings.FLOW_EVALUATION_EPOCH).intValue();
        cacheService.initializeCacheValue(cacheKey, evalId);

        // Enqueue the asynchronous evaluation to happen
        contextTop.getExpressionEnvironment().getExecutorProvider().enqueueAsyncVariable(
                () -> evalAsync(evalPath, context, evalId),
                contextTop
        );
    }

    /**
     * Runs as the queued task; failures are recorded in the cache under cacheKey and evalId
     * instead of being thrown to the caller.
     */
    protected Void evalAsync(EvalPath evalPath, AppianScriptContext context, int evalId) {
        try {
            final AppianScriptContextChildWithLoadStorage asyncEvalContext = createContextForAsyncEval(context);
            // The body is evaluated with async disabled on its path, under the asyncExpression
            // keyword.
            final EvalPath asyncEvalPath = evalPath.addKeyword(EXPRESSION_KEYWORD).disableAsync();
            // The result is dereferenced before it is cached, so the cache holds the resolved
            // value.
            final Value<?> evalResult = getBody()[0].eval(asyncEvalPath, asyncEvalContext).dereference();

            cacheService.setResult(cacheKey, evalId, evalResult);
            // These bindings seed the context of the next asynchronous run for this key.
            cacheService.setResultBindings(cacheKey, asyncEvalContext.getBindings());
        } catch (CacheWriteException cacheWriteException) {
            // if a cache write exception occurs when writing the result of the asyncVariable, fallback to synchronous evaluation
            LOG.error("Could not write result to the cache for key {}, reverting to synchronous evaluation.", cacheKey, cacheWriteException);
            // Marking the key as fallback makes later evaluations take the synchronous branch in
            // eval0.
            cacheService.setAsFallback(cacheKey, evalId);
        } catch (Exception exception) {
            LOG.error("Error when evaluating the expression for key {}", cacheKey, exception);
            cacheService.setError(cacheKey, evalId, exception);
        } catch (AsyncValueSignal asyncValueSignal) {
            LOG.error("AsyncValueSignal when evaluating the expression for key {}", cacheKey);
        }
        // Returns null only to satisfy the Void return type of the queued task.
        return null;
    }


    // Creates a child context for asynchronous evaluation, seeded with the bindings cached for the cacheKey
    private AppianScriptContextChildWithLoadStorage createContextForAsyncEval(AppianScriptContext context) {
        // Entries are copied into a new bindings object, so writes made during this run go to the
        // new object, not to the cached one.
        final AppianBindings previousLoadBindings = cacheService.getCachedBindings(cacheKey);
        final AppianBindingsTop asyncBindings = new AppianBindingsTop();
        asyncBindings.putAll(previousLoadBindings);

        // The caller's context is the parent, so the body can still see the outer variables.
        return AppianScriptContextBuilder.init()
                .bindings(asyncBindings)
                .parent(context)
                .buildChildWithLoadStorage();
    }

    @Override
    protected <T> Value<T> evalWrapped(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
        return super.evalWrapped(evalPath, context, body);
    }

    @Override
    protected <T> Value<T> evalWrapped(EvalPath evalPath, AppianScriptContext context, AppianScriptContext letBindingContext) throws ScriptException {
        return super.evalWrapped(evalPath, context, letBindingContext);
    }

    @Override
    public StringBuilder appendBodyString(StringBuilder sb, boolean includeComments) {
        // Prints only the wrapped expression, so the source text matches what was written.
        sb.append(getBody()[0].toString(includeComments));
        return sb;
    }

    @Override
    protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void appendBodyTokens(TokenCollection tl, Tree[] body) {
        throw new UnsupportedOperationException();
    }
}
