/*
 * Map keys for the JSON-encoded evaluation state that the cache service stores, and the statuses
 * it derives from that state when callers poll.
 */
package com.torneno.core.expr.async;

public final class AsyncVariableConstants {

  public static final String VALUE_KEY_COMPLETED = "completed";
  public static final String VALUE_KEY_RESULTS = "results";
  public static final String VALUE_KEY_FALLBACK_TO_SYNCHRONOUS = "exec_on_same_thread";
  public static final String VALUE_KEY_EVAL_ID = "evalId";
  public static final String VALUE_KEY_ERROR = "error";

  private AsyncVariableConstants() {
  }

  public enum AsyncVariableStatus {
    UNKNOWN,
    REFRESH,
    INCOMPLETE_DEPENDENCIES,
    IN_PROGRESS,
    FALLBACK_TO_SYNCHRONOUS,
    COMPLETE,
  }
}
