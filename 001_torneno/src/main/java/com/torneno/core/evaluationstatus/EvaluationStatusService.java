package com.torneno.core.evaluationstatus;

import com.torneno.core.expr.AppianScriptContextTop;

import java.util.List;

/**
 * Service which allows client code to be instrumented with evaluation status monitoring.
 */
public interface EvaluationStatusService {

  /**
   * Initiate the start of an evaluation.
   *
   * @param scriptContextTop - Optional, preserved separately from sailEndpointData here because the context id is not available through it.
   * @param sailEndpointData - Metadata about the request, which implicitly provides the EvaluationType.
   * @return identifier for this evaluation.
   */
  String startEvaluation(final AppianScriptContextTop scriptContextTop, final SailEndpointData sailEndpointData);

  /**
   * Stops the evaluation.
   * @param esId identifies evaluation.
   */
  void stopEvaluation(final String esId);

  void logMemoryDetails(ESSummarySnapshot esSummarySnapshot, ESMemorySnapshot esMemorySnapshot, int count);

  void logMemorySummary(int count);

  void clearEvaluations();

  List<ESSummarySnapshot> getSummarySnapshots();

  List<ESParallelSnapshot> getParallelSnapshots();

  List<ESAsyncSnapshot> getAsyncSnapshots();

  ESMemorySnapshot getMemorySnapshot(String correlationId);

  ESCpuSnapshot getCpuSnapshot(String correlationId);

  /**
   * Gives the timeout view of the evaluation started under this esId.
   */
  EvaluationTimeoutStatus getEvaluationTimeoutStatus(final String esId);

  /**
   * Maps a context id back to its esId. The context id reaches the service only through the
   * scriptContextTop passed to startEvaluation.
   */
  String getEsIdByContextId(Long appianContextId);

  /**
   * Updates the SailEndpointData of an already started evaluation identified by esId.
   *
   * @param esId - ID of the evaluation to be updated
   * @param sailEndpointData - metadata about the request
   */
  void update(final String esId, final SailEndpointData sailEndpointData);
}
