/*
 * Records nothing: every start, stop, add, merge, clear and save call is an empty method,
 * reporting is off, and the id getter gives null while its setter drops the value. Each method
 * that returns a Snapshot hands back one shared empty snapshot, so callers can still read a value
 * and a duration from it without null checks.
 */
package com.torneno.environments.minimal;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.core.monitoring.RecordsMetricPathNode;

import java.util.List;

public final class MinimalReevaluationMetrics implements ReevaluationMetrics {

  @Override
  public String getEsId() {
    return null;
  }

  @Override
  public void setEsId(String esId) {}

  @Override
  public boolean isEnabled() {
    return false;
  }

  @Override
  public void onReevaluationStart(String uiSourceIdentifier) {}

  @Override
  public void onReevaluationStart(boolean isSave, boolean isUi) {}

  @Override
  public void onReevaluationStart(String uiSourceIdentifier, boolean isSave, boolean isUi) {}

  @Override
  public void onReevaluationStart(String uiSourceIdentifier, boolean enabledOverride) {}

  @Override
  public void onSaveStart() {}

  @Override
  public void start(Kind kind) {}

  @Override
  public void start(Kind kind, String key) {}

  @Override
  public void startHigherOrderFunctionApply(Kind kind, String key) {}

  @Override
  public void startWithinHigherOrder(Kind kind, String key) {}

  @Override
  public void startParam(int argNumber, String keyword) {}

  @Override
  public void startSynthetic(RecordsMetricPathNode keyNode, List<RecordsMetricPathNode> breadcrumbs, boolean subsumeChild) {}

  /**
   * All stop variants and both snapshot getters return EMPTY_SNAPSHOT, so no start call needs a
   * matching stop for the results to stay empty.
   */
  @Override
  public Snapshot stopParam(int argNumber, String keyword) {
    return EMPTY_SNAPSHOT;
  }

  @Override
  public Snapshot stop(Kind kind) {
    return EMPTY_SNAPSHOT;
  }

  @Override
  public Snapshot stop(Kind kind, String key) {
    return EMPTY_SNAPSHOT;
  }

  @Override
  public Snapshot stopWithinHigherOrder(Kind kind, String key) {
    return EMPTY_SNAPSHOT;
  }

  @Override
  public Snapshot stopSynthetic(RecordsMetricPathNode keyNode) {
    return EMPTY_SNAPSHOT;
  }

  @Override
  public void mergeBodyAndParams(Snapshot paramsSnapshot) {}

  @Override
  public void addParam(Snapshot snapshot) {}

  @Override
  public void addBody(Snapshot snapshot) {}

  @Override
  public void removeNonSyntheticMetricsFromBody() {}

  @Override
  public void clearParams() {}

  /**
   * Indicates the chain of monitored evaluation activity has ended.
   */
  @Override
  public Snapshot onReevaluationEnd() {
    // Passes a null UI source identifier to the one-argument form, so both end calls yield the
    // same empty snapshot.
    return onReevaluationEnd(null);
  }

  @Override
  public Snapshot onReevaluationEnd(String uiSourceIdentifier) {
    return EMPTY_SNAPSHOT;
  }

  @Override
  public void onSaveEnd() {}

  @Override
  public void clearSaveMetrics() {}

  @Override
  public Snapshot getSnapshot() {
    return EMPTY_SNAPSHOT;
  }

  @Override
  public Snapshot getSaveSnapshot() {
    return EMPTY_SNAPSHOT;
  }

  @Override
  public int getSystemOrHideInternalsDepth() {
    // Always 0; the setter below keeps nothing, so a value passed to it is never read back.
    return 0;
  }

  @Override
  public void setSystemOrHideInternalsDepth(int hideInternalsOrSystemDepth) {}

  @Override
  public boolean isShortCircuited() {
    // Never short-circuited, because enableCircuitBreaker does nothing.
    return false;
  }

  public void enableCircuitBreaker() {}

  @Override
  public void resetAndDisableCircuitBreaker() {}

  /**
   * Both value forms are the dictionary type's null value and the duration is 0.
   */
  private static class EmptySnapshot implements Snapshot {
    @Override
    public Value<ImmutableDictionary> toValue() {
      return Type.DICTIONARY.nullValue();
    }

    @Override
    public Value<ImmutableDictionary> toValueIgnoreDuration() {
      return Type.DICTIONARY.nullValue();
    }

    @Override
    public long getDuration() {
      return 0;
    }
  }

  /**
   * One instance serves every caller because it holds no state; static initialization finishes
   * before any instance method can return it.
   */
  private static final EmptySnapshot EMPTY_SNAPSHOT = new EmptySnapshot();

}
