package com.torneno.core.expr.async;

import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.portable.Value;

/**
 * Results of asynchronous evaluations, keyed by a string. Each entry carries an evaluation id, and
 * writes with a different id leave the entry unchanged.
 */
public interface AsyncVariableResultsCacheService {

  Value<?> getCachedResultValue(String cacheKey);

  /**
   * Creates or replaces the entry under a new id. In the cache implementation, setResult,
   * setAsFallback and setError only update entries created here.
   */
  void initializeCacheValue(String cacheKey, int evaluationId);

  /**
   * Add an asynchronous evaluation result to the cache
   * @param cacheKey The key used to fetch asynchronous results from the cache
   * @param evalId   The counter used to ensure that the specific asynchronous result being
   *                 retrieved matches the stored result
   * @param evalResult The final value of the asynchronous evaluation
   */
  void setResult(String cacheKey, int evalId, Value<?> evalResult);

  AppianBindings getCachedBindings(String cacheKey);

  void setResultBindings(String cacheKey, AppianBindings bindings);

  /**
   * Add an asynchronous evaluation fallback status to the cache if the corresponding evalId matches
   * @param cacheKey The key used to fetch asynchronous fallback status from the cache
   * @param evalId   The counter used to ensure that the fallback status corresponds to the
   *                 expected asynchronous evaluation
   */
  void setAsFallback(String cacheKey, int evalId);

  void setError(String cacheKey, int evalId, Throwable throwable);

  /**
   * True as soon as one key is complete, falling back, or has no entry.
   */
  boolean anyEvaluationsFinished(String[] asyncVariableCacheKeys);

  /**
   * True only when every key is complete.
   */
  boolean allEvaluationsCompleted(String[] asyncVariableKeys);

  AsyncVariableConstants.AsyncVariableStatus getEvaluationStatus(String asyncVariableKey);

  void clearAllEntries();
}
