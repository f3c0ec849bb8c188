/*
 * Holds the outcome of one scheduled evaluation: either a non-null value or a throwable, plus a
 * metrics snapshot and the elapsed time. getValue returns the value or rethrows the stored
 * throwable, so a failure only surfaces when its value is read. Equality and hashing look only at
 * the value and at whether a throwable is present. They ignore which throwable it is, the snapshot
 * and the time. The hash is computed once and cached.
 */
package com.torneno.core.expr;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.core.util.PortableHashCodeBuilder;

import java.util.Objects;

public final class ScheduledResult {
  /**
   * Marks the cached hash as not yet computed. A real hash equal to this value is stored as 0
   * instead, so the cache cannot stay stuck in the uncomputed state.
   */
  private static final int UNCOMPUTED_HASHCODE = Integer.MIN_VALUE;

  
  /**
   * A prototypical "default" value.  The null type seems appropriate.
   */
  private static ScheduledResult DEFAULT_SCHEDULED_RESULT_SENTINEL = new ScheduledResult();
  

  private final Value result;
  private final Throwable pendingThrowable;
  private final long elapsedMillis;
  private final ReevaluationMetrics.Snapshot metricSnapshot;
  
  /**
   * Volatile so a hash cached by one thread is seen by others. Two threads computing it at once is
   * harmless because both get the same number.
   */
  private volatile int hashCode = UNCOMPUTED_HASHCODE;

  public ScheduledResult(Value result, ReevaluationMetrics.Snapshot metricSnapshot, long elapsedMillis) {
    if (result == null) {
      throw new NullPointerException("Value");
    }
    this.result = result;
    this.metricSnapshot = metricSnapshot;
    pendingThrowable = null;
    this.elapsedMillis = elapsedMillis;
  }

  public ScheduledResult(
    Throwable throwable, ReevaluationMetrics.Snapshot metricsSnapshot, long elapsedMillis) {
    if (throwable == null) {
      throw new NullPointerException("Throwable");
    }
    result = null;
    this.metricSnapshot = metricsSnapshot;
    pendingThrowable = throwable;
    this.elapsedMillis = elapsedMillis;
  }

  /**
   * Backs the shared default result: a null-typed value, no snapshot, no throwable and zero
   * elapsed time.
   */
  private ScheduledResult() {
    result = Type.NULL.valueOf(null);
    this.metricSnapshot = null;
    pendingThrowable = null;
    this.elapsedMillis = 0;
  }


  public static ScheduledResult getDefaultScheduledResult() {
    return DEFAULT_SCHEDULED_RESULT_SENTINEL;
  }


  /**
   * Gets the value, which is the result of a scheduled operation. If the scheduled operation was not successful, the
   * pending throwable is rethrown.
   *
   * @return a Value instance that represents the scheduled operation.
   */
  public Value getValue() {
    // The failure captured at construction is thrown here, at read time, rather than when the
    // scheduled work finished.
    if (pendingThrowable != null) {
      throw UndeclaredExceptionFactory.throwPending(pendingThrowable);
    } else {
      return result;
    }
  }

  public ReevaluationMetrics.Snapshot getMetricSnapshot() {
    return metricSnapshot;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("ScheduledResult [");
    // Each public constructor sets exactly one of result and pendingThrowable, so only one of
    // these branches applies.
    if (result != null) {
      sb.append("value=" + result);
    } else if (pendingThrowable != null) {
      sb.append("throwable=" + pendingThrowable);
    }
    sb.append("]");
    return sb.toString();
  }

  public long getElapsedMillis() {
    return elapsedMillis;
  }

  @Override
  public int hashCode() {
    if (hashCode != UNCOMPUTED_HASHCODE) {
      return hashCode;
    }
    
    // Only the presence of a throwable enters the hash, matching equals. Two failures with
    // different throwables therefore hash alike.
    int h = PortableHashCodeBuilder.hash(result, pendingThrowable != null);
    // For example, if the builder returns Integer.MIN_VALUE, 0 is cached and returned instead.
    if (h == UNCOMPUTED_HASHCODE)
      h = 0;

    hashCode = h;
    
    return h;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ScheduledResult)) {
      return false;
    }

    final ScheduledResult other = (ScheduledResult) o;
    if (!Objects.equals(result, other.result)) {
      return false;
    }
    // Compares only whether each side failed, not the throwables themselves.
    if (!Objects.equals(pendingThrowable != null, other.pendingThrowable != null)) {
      return false;
    }

    return true;
  }
}
