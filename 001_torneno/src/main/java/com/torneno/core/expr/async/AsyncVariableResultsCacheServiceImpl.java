/*
 * Keeps the state of each asynchronous evaluation in a cache as UTF-8 JSON of a map holding
 * evalId, results, completed, the fallback flag and, once set, error. initializeCacheValue must
 * run first. setResult, setAsFallback and setError go through computeIfPresent and
 * updateCachedData, so they do nothing for an absent key or a stale evalId. Readers decode the
 * bytes to return a result, rethrow an error, or derive a status. Bindings are stored separately
 * under the key plus ":bindings".
 */
package com.torneno.core.expr.async;

import com.torneno.cache.Cache;
import com.torneno.core.cache.PortableAppianCacheFactory;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.JsonContextBuilder;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import static com.torneno.core.expr.async.AsyncVariableConstants.VALUE_KEY_COMPLETED;
import static com.torneno.core.expr.async.AsyncVariableConstants.VALUE_KEY_ERROR;
import static com.torneno.core.expr.async.AsyncVariableConstants.VALUE_KEY_EVAL_ID;
import static com.torneno.core.expr.async.AsyncVariableConstants.VALUE_KEY_FALLBACK_TO_SYNCHRONOUS;
import static com.torneno.core.expr.async.AsyncVariableConstants.VALUE_KEY_RESULTS;

public class AsyncVariableResultsCacheServiceImpl implements AsyncVariableResultsCacheService {

  public static final String ASYNC_VARIABLE_RESULTS_CACHE_CONFIG_KEY = "appian/cache/jcs-uiState-asyncLoadingCache-config.ccf";
  private static final JsonContext JSON_CONTEXT = new JsonContext(new JsonContextBuilder().setSkipNullField(false));
  /** Suffix of the cache key under which the bindings of an evaluation are stored, apart from its result. */
  private static final String BINDINGS_CACHE_KEY_SUFFIX = ":bindings";
  private final Cache cache;

  public AsyncVariableResultsCacheServiceImpl(PortableAppianCacheFactory cacheFactory) {
    this.cache = cacheFactory.getCache(ASYNC_VARIABLE_RESULTS_CACHE_CONFIG_KEY);
  }

  public AsyncVariableResultsCacheServiceImpl(Cache cache) {
    this.cache = cache;
  }

  public Object get(Object key) {
    return cache.get(key);
  }

  public void put(Object key, Object value) {
    cache.fastPut(key, value);
  }

  @Override
  public void initializeCacheValue(String cacheKey, int evaluationId) {
    // This overwrites any earlier entry, which makes the new evaluationId current. For example,
    // after initializing with 3, setResult(key, 2, v) leaves the entry unchanged.
    ImmutableDictionary initialValue = ImmutableDictionary.of(createInitialValue(evaluationId));
    cache.fastPut(cacheKey, getMapAsBytes(initialValue));
  }

  @Override
  public Value<?> getCachedResultValue(String cacheKey) {
    // A missing entry makes the decoding throw NullPointerException, so call this only for an
    // initialized key.
    ImmutableDictionary cachedMap = getCachedDataMapFromBytes((byte[])cache.get(cacheKey));
    Value<?> successResult = cachedMap.get(VALUE_KEY_RESULTS);
    Value<ImmutableDictionary> errorResult = cachedMap.get(VALUE_KEY_ERROR);

    // setResult does not clear error, and setError does not clear results. Both can therefore be
    // present if both ran for the same evalId.
    if (!Value.isNull(successResult) && !Value.isNull(errorResult)) {
      throw new RuntimeException("Cached result cannot be both success and error");
    }

    if (!Value.isNull(successResult)) {
      return successResult;
    }

    if (!Value.isNull(errorResult)) {
      // The stored error map is rebuilt into an exception that carries the recorded stack trace.
      throw new AsyncScriptException(errorResult.getValue());
    }

    // The entry is still running or marked for fallback, so there is no result yet.
    return Value.getNull();
  }

  private static byte[] getMapAsBytes(ImmutableDictionary newAsyncResult) {
    return Type.MAP.valueOf(newAsyncResult).toJson(JSON_CONTEXT).getBytes(StandardCharsets.UTF_8);
  }

  @Override
  public void setResult(String cacheKey, int evalId, Value<?> evalResult) {
    // Marks the entry completed with the result and clears the fallback flag. Nothing is written
    // if the key was never initialized.
    cache.computeIfPresent(cacheKey, (key, asyncResultBytes) -> updateCachedData((byte[])asyncResultBytes,
        evalId,
        cachedImmutableMap -> setResultValues(cachedImmutableMap, true, evalResult, false)));
  }

  @Override
  public AppianBindings getCachedBindings(String cacheKey) {
    // Bindings use their own serialization and key, and they skip the evalId check, so a stale
    // evaluation could still overwrite them.
    return AppianBindings.deserialize((byte[]) cache.get(getBindingsCacheKey(cacheKey)));
  }

  @Override
  public void setResultBindings(String cacheKey, AppianBindings bindings) {
    cache.fastPut(getBindingsCacheKey(cacheKey), AppianBindings.serialize(bindings));
  }

  private String getBindingsCacheKey(String cacheKey) {
    return cacheKey + BINDINGS_CACHE_KEY_SUFFIX;
  }

  @Override
  public void setAsFallback(String cacheKey, int evalId) {
    // Leaves completed false and results null. getEvaluationStatus then reports
    // FALLBACK_TO_SYNCHRONOUS.
    cache.computeIfPresent(cacheKey, (key, asyncResultBytes) -> updateCachedData((byte[])asyncResultBytes,
        evalId,
        cachedImmutableMap -> setResultValues(cachedImmutableMap, false, Value.getNull(), true)));
  }

  private ImmutableDictionary setResultValues(
      ImmutableDictionary cachedImmutableMap,
      boolean completed,
      Value<?> evalResult,
      boolean synchronousFallback) {
    return cachedImmutableMap.setAll(
        new String[] {
            VALUE_KEY_COMPLETED,
            VALUE_KEY_RESULTS,
            VALUE_KEY_FALLBACK_TO_SYNCHRONOUS
        },
        new Value[] {
            Type.getBooleanValue(completed),
            evalResult,
            Type.getBooleanValue(synchronousFallback)
        });
  }

  @Override
  public void setError(String cacheKey, int evalId, Throwable throwable) {
    // The throwable is converted once, outside the update function.
    ImmutableDictionary throwableMap = AsyncScriptException.exceptionToMap(throwable);
    // Only error is set and completed stays false. The status still becomes COMPLETE because an
    // error is present.
    cache.computeIfPresent(cacheKey, (key, workLoadAsyncEvalResultBytes) -> updateCachedData((byte[])workLoadAsyncEvalResultBytes,
        evalId,
        cachedImmutableMap -> cachedImmutableMap.set(VALUE_KEY_ERROR, Type.MAP.valueOf(throwableMap))));
  }

  private Map<String, Value> createInitialValue(int evaluationId) {
    Map<String, Value> initialValue = new HashMap<>();
    initialValue.put(VALUE_KEY_EVAL_ID, Type.INTEGER.valueOf(evaluationId));
    initialValue.put(VALUE_KEY_RESULTS, Value.getNull());
    initialValue.put(VALUE_KEY_COMPLETED, Value.FALSE);
    initialValue.put(VALUE_KEY_FALLBACK_TO_SYNCHRONOUS, Value.FALSE);
    return initialValue;
  }

  /**
   * The change is applied only when the stored evalId equals evalId. Otherwise the original bytes
   * are returned untouched. For example, with stored 5 and evalId 4, the entry stays as it was.
   */
  public byte[] updateCachedData(byte[] previousMapBytes, int evalId, Function<ImmutableDictionary, ImmutableDictionary> modifyFunction) {
    ImmutableDictionary previousMap = getCachedDataMapFromBytes(previousMapBytes);
    return previousMap.get(VALUE_KEY_EVAL_ID).intValue() == evalId ? getMapAsBytes(
        modifyFunction.apply(previousMap)) : previousMapBytes;
  }

  private ImmutableDictionary getCachedDataMapFromBytes(byte[] value) {
    return Type.MAP.fromJson(new String(value, StandardCharsets.UTF_8));
  }

  @Override
  public void clearAllEntries() {
    cache.clear();
  }

  @Override
  public AsyncVariableConstants.AsyncVariableStatus getEvaluationStatus(String asyncVariableKey) {
    Object value = cache.get(asyncVariableKey);
    // There is no entry for this key.
    if (value == null) {
      return AsyncVariableConstants.AsyncVariableStatus.UNKNOWN;
    } else {
      ImmutableDictionary cachedDataMap = getCachedDataMapFromBytes((byte[])value);
      boolean isSuccess = cachedDataMap.get(VALUE_KEY_COMPLETED).booleanValue();
      boolean hasErrorMessage = !Value.isNull(cachedDataMap.get(VALUE_KEY_ERROR));
      // Completed or an error gives COMPLETE. Otherwise a true fallback flag gives
      // FALLBACK_TO_SYNCHRONOUS, and anything else gives IN_PROGRESS. A missing fallback key is
      // read as false.
      if (!isSuccess && !hasErrorMessage) {
        Value<?> execOnSameThread = cachedDataMap.get(VALUE_KEY_FALLBACK_TO_SYNCHRONOUS);
        boolean isSingleThreadFallBack = !Value.isNull(execOnSameThread) && execOnSameThread.booleanValue();
        return isSingleThreadFallBack ? AsyncVariableConstants.AsyncVariableStatus.FALLBACK_TO_SYNCHRONOUS : AsyncVariableConstants.AsyncVariableStatus.IN_PROGRESS;
      } else {
        return AsyncVariableConstants.AsyncVariableStatus.COMPLETE;
      }
    }
  }

  @Override
  public boolean anyEvaluationsFinished(String[] asyncVariableCacheKeys) {
    // Both a null array and an empty array give false.
    if (asyncVariableCacheKeys == null) {
      return false;
    }
    for (String key : asyncVariableCacheKeys) {
      AsyncVariableConstants.AsyncVariableStatus status = getEvaluationStatus(key);
      // UNKNOWN counts as finished, so any key without a cache entry makes this true.
      if (status == AsyncVariableConstants.AsyncVariableStatus.COMPLETE || status == AsyncVariableConstants.AsyncVariableStatus.FALLBACK_TO_SYNCHRONOUS
          || status == AsyncVariableConstants.AsyncVariableStatus.UNKNOWN) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean allEvaluationsCompleted(String[] asyncVariableKeys) {
    // A null array gives false, but an empty array gives true because the loop finds no failure.
    if (asyncVariableKeys == null) {
      return false;
    }
    for (String key : asyncVariableKeys) {
      AsyncVariableConstants.AsyncVariableStatus status = getEvaluationStatus(key);
      // UNKNOWN, FALLBACK_TO_SYNCHRONOUS and IN_PROGRESS all count as not completed, unlike in
      // anyEvaluationsFinished.
      if (status != AsyncVariableConstants.AsyncVariableStatus.COMPLETE) {
        return false;
      }
    }
    return true;
  }
}
