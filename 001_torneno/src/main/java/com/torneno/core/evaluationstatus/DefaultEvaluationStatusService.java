/*
 * Tracks evaluations in two concurrent maps. startEvaluation creates a random id, stores a
 * StartedEvaluation under it, and maps the top context's id to that id. stopEvaluation removes
 * both entries. getEvaluationTimeoutStatus and update look evaluations up by that id, and
 * getEsIdByContextId finds it from a context id. The lookups and update only find an evaluation
 * between its startEvaluation and its stopEvaluation or clearEvaluations.
 */
package com.torneno.core.evaluationstatus;

import com.torneno.core.expr.AppianScriptContextTop;
import com.torneno.core.expr.GlobalEvaluationMetrics;
import com.torneno.core.expr.portable.environment.FeatureTogglesProvider;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the evaluations started through it, by id and by the id of their top-level context, until
 * they are stopped. It takes no snapshots of memory or CPU, and its evaluations have no timeout,
 * so the feature toggles it is given change nothing yet.
 */
public class DefaultEvaluationStatusService implements EvaluationStatusService {
  private static final Logger LOG = LoggerFactory.getLogger(DefaultEvaluationStatusService.class);

  private final GlobalEvaluationMetrics globalEvaluationMetrics;
  private final Map<String, StartedEvaluation> evaluationsByEsId = new ConcurrentHashMap<>();
  /**
   * Holds one id per context id, so a second start with the same context id replaces the earlier
   * mapping.
   */
  private final Map<Long, String> esIdsByContextId = new ConcurrentHashMap<>();

  public DefaultEvaluationStatusService(FeatureTogglesProvider featureTogglesProvider,
      GlobalEvaluationMetrics globalEvaluationMetrics) {
    this.globalEvaluationMetrics = globalEvaluationMetrics;
  }

  @Override
  public String startEvaluation(AppianScriptContextTop scriptContextTop, SailEndpointData sailEndpointData) {
    String esId = UUID.randomUUID().toString();
    // With no top context the evaluation is kept by its id only and cannot be found through
    // getEsIdByContextId.
    Long contextId = scriptContextTop == null ? null : scriptContextTop.getId();
    evaluationsByEsId.put(esId, new StartedEvaluation(contextId, sailEndpointData));
    if (contextId != null) {
      esIdsByContextId.put(contextId, esId);
    }
    return esId;
  }

  @Override
  public void stopEvaluation(String esId) {
    // The null guard matters because ConcurrentHashMap rejects null keys; here a null id just does
    // nothing.
    StartedEvaluation evaluation = esId == null ? null : evaluationsByEsId.remove(esId);
    if (evaluation != null && evaluation.contextId != null) {
      // Removes the mapping only if it still points to this id. If evaluations A and B share
      // context 7 and B started later, stopping A leaves 7 mapped to B.
      esIdsByContextId.remove(evaluation.contextId, esId);
    }
  }

  @Override
  public void logMemoryDetails(ESSummarySnapshot esSummarySnapshot, ESMemorySnapshot esMemorySnapshot, int count) {
    LOG.info("Evaluation {}: {} (memory {})", count, esSummarySnapshot, esMemorySnapshot);
  }

  @Override
  public void logMemorySummary(int count) {
    // The first number is how many evaluations are still held; count is only what the caller
    // passed in.
    LOG.info("{} evaluations running, {} asked for; global memory weight {}", evaluationsByEsId.size(), count,
        globalEvaluationMetrics.getCurrentTotalMemoryWeightForLogging());
  }

  @Override
  public void clearEvaluations() {
    evaluationsByEsId.clear();
    esIdsByContextId.clear();
  }

  @Override
  public List<ESSummarySnapshot> getSummarySnapshots() {
    return Collections.emptyList();
  }

  @Override
  public List<ESParallelSnapshot> getParallelSnapshots() {
    return Collections.emptyList();
  }

  @Override
  public List<ESAsyncSnapshot> getAsyncSnapshots() {
    return Collections.emptyList();
  }

  @Override
  public ESMemorySnapshot getMemorySnapshot(String correlationId) {
    return null;
  }

  @Override
  public ESCpuSnapshot getCpuSnapshot(String correlationId) {
    return null;
  }

  @Override
  public EvaluationTimeoutStatus getEvaluationTimeoutStatus(String esId) {
    // The stored StartedEvaluation is itself the status, so this gives null for an unknown or
    // stopped id.
    return esId == null ? null : evaluationsByEsId.get(esId);
  }

  @Override
  public String getEsIdByContextId(Long appianContextId) {
    return appianContextId == null ? null : esIdsByContextId.get(appianContextId);
  }

  @Override
  public void update(String esId, SailEndpointData sailEndpointData) {
    // An unknown, stopped or null id is ignored rather than creating an entry.
    StartedEvaluation evaluation = esId == null ? null : evaluationsByEsId.get(esId);
    if (evaluation != null) {
      evaluation.sailEndpointData = sailEndpointData;
    }
  }

  /**
   * An evaluation started through this service; it runs with no timeout.
   */
  private static final class StartedEvaluation implements EvaluationTimeoutStatus {
    private final Long contextId;
    private final long startMillis = System.currentTimeMillis();
    /**
     * Volatile so that a value written by update on one thread is seen by threads reading this
     * evaluation.
     */
    private volatile SailEndpointData sailEndpointData;

    StartedEvaluation(Long contextId, SailEndpointData sailEndpointData) {
      this.contextId = contextId;
      this.sailEndpointData = sailEndpointData;
    }

    @Override
    public int getSlowLogMessageSequence() {
      return 0;
    }

    @Override
    public long getTimeoutSeconds() {
      return DISABLED_TIMEOUT;
    }

    @Override
    public long getElapsedSeconds() {
      // Integer division truncates, so 2999 ms elapsed reports 2 seconds.
      return (System.currentTimeMillis() - startMillis) / 1000;
    }
  }
}
