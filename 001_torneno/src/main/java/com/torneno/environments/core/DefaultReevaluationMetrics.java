/*
 * Reevaluation metrics that are always disabled and record nothing. Every start, merge, add, clear
 * and save method is empty. Every stop, end and snapshot getter returns the same shared empty
 * snapshot. The only state kept is the esId string.
 */
package com.torneno.environments.core;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.monitoring.RecordsMetricPathNode;
import com.torneno.core.monitoring.ReevaluationMetrics;

import java.util.List;

public final class DefaultReevaluationMetrics implements ReevaluationMetrics
{
  /**
   * The only state in this class, set and read back unchanged by the accessors. It stays null
   * until setEsId is called.
   */
  String esId;

  @Override
  public String getEsId()
  {
    return esId;
  }

  @Override
  public void setEsId(String esId)
  {
    this.esId = esId;
  }

  @Override
  public boolean isEnabled()
  {
    // Always false, because no method here changes it.
    return false;
  }

  @Override
  public void onReevaluationStart(String uiSourceIdentifier)
  {

  }

  @Override
  public void onReevaluationStart(String uiSourceIdentifier, boolean enabledOverride)
  {

  }

  @Override
  public void onReevaluationStart(boolean enabledOverride, boolean completeDataDependenciesEnabled)
  {

  }

  @Override
  public void onReevaluationStart(
      String uiSourceIdentifier,
      boolean enabledOverride,
      boolean completeDataDependenciesEnabled)
  {

  }

  @Override
  public void onSaveStart()
  {

  }

  @Override
  public void start(Kind kind)
  {

  }

  @Override
  public void start(Kind kind, String key)
  {

  }

  @Override
  public void startHigherOrderFunctionApply(Kind kind, String funcName)
  {

  }

  @Override
  public void startWithinHigherOrder(Kind kind, String funcName)
  {

  }

  @Override
  public void startParam(int argNum, String keyword)
  {

  }

  @Override
  public void startSynthetic(
      RecordsMetricPathNode keyNode,
      List<RecordsMetricPathNode> queryCommonData,
      boolean publicDataOnly)
  {
  }

  @Override
  public void mergeBodyAndParams(Snapshot parentBodySnapshot)
  {

  }

  @Override
  public void addParam(Snapshot parameterSnapshot)
  {

  }

  @Override
  public void addBody(Snapshot bodySnapshot)
  {

  }

  @Override
  public void removeNonSyntheticMetricsFromBody()
  {
  }

  @Override
  public void clearParams()
  {

  }

  /**
   * Both value forms are the dictionary type's null value, and the duration is 0, so a caller that
   * sums durations over any number of snapshots gets 0.
   */
  private final static class EmptySnapshot implements Snapshot
  {
    @Override
    public Value<ImmutableDictionary> toValue()
    {
      return Type.DICTIONARY.nullValue();
    }

    @Override
    public Value<ImmutableDictionary> toValueIgnoreDuration()
    {
      return Type.DICTIONARY.nullValue();
    }

    @Override
    public long getDuration()
    {
      return 0;
    }
  }

  /**
   * The snapshot holds no fields, so one instance serves every stop, end and getter call.
   */
  private final static EmptySnapshot EMPTY_SNAPSHOT = new EmptySnapshot();

  @Override
  public Snapshot onReevaluationEnd()
  {
    // Passes a null identifier to the other overload, so both overloads return the same
    // EMPTY_SNAPSHOT.
    return onReevaluationEnd(null);
  }

  @Override
  public Snapshot onReevaluationEnd(String uiSourceIdentifier)
  {
    return EMPTY_SNAPSHOT;
  }

  @Override
  public Snapshot stopParam(int argNum, String keyword)
  {
    return EMPTY_SNAPSHOT;
  }

  @Override
  public Snapshot stopWithinHigherOrder(Kind kind, String funcName)
  {
    return EMPTY_SNAPSHOT;
  }

  @Override
  public Snapshot stop(Kind kind)
  {
    return EMPTY_SNAPSHOT;
  }

  @Override
  public Snapshot stop(Kind kind, String key)
  {
    return EMPTY_SNAPSHOT;
  }

  @Override
  public Snapshot stopSynthetic(RecordsMetricPathNode keyNode)
  {
    return EMPTY_SNAPSHOT;
  }

  @Override
  public void onSaveEnd()
  {
  }

  @Override
  public void clearSaveMetrics()
  {

  }

  @Override
  public Snapshot getSnapshot()
  {
    return EMPTY_SNAPSHOT;
  }

  @Override
  public Snapshot getSaveSnapshot()
  {
    return EMPTY_SNAPSHOT;
  }

  @Override
  public int getSystemOrHideInternalsDepth()
  {
    // The setter below discards its argument, so calling setSystemOrHideInternalsDepth(3) and then
    // reading the depth still gives 0.
    return 0;
  }

  @Override
  public void setSystemOrHideInternalsDepth(int systemOrHideInternalsDepth)
  {
  }

  @Override
  public boolean isShortCircuited()
  {
    // Always false, and resetAndDisableCircuitBreaker has nothing to reset.
    return false;
  }

  @Override
  public void resetAndDisableCircuitBreaker()
  {

  }
}
