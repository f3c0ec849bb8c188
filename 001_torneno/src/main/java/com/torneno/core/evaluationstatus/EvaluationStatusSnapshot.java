/*
 * Captures the identity and age of a running evaluation at a given timestamp. The constructor
 * copies the ID and username from the EvaluationStatus, computes the elapsed time and keeps its
 * EvaluationIdentifier, which the getters read for the type, object UUID, and record and process
 * IDs.
 */
package com.torneno.core.evaluationstatus;

public abstract class EvaluationStatusSnapshot {

  private final String esId;

  private final long timestamp;

  private final String username;

  private final long elapsedMillis;

  private final EvaluationIdentifier evaluationIdentifier;

  public EvaluationStatusSnapshot(EvaluationStatus esStatus, long timestamp) {
    this.esId = esStatus.getEsId();
    this.timestamp = timestamp;
    this.username = esStatus.getUsername();
    // Elapsed time is measured against the passed timestamp, not the clock: a start of 1000 and a
    // timestamp of 1250 give 250.
    this.elapsedMillis = timestamp - esStatus.getStartMillis();
    this.evaluationIdentifier = esStatus.getEvaluationIdentifier();
  }

  public String getEsId() {
    return esId;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public String getUsername() {
    return username;
  }

  public long getElapsedMillis() {
    return elapsedMillis;
  }

  public EvaluationType getEvaluationType() {
    return evaluationIdentifier.getEvaluationType();
  }

  public String getObjectUuid() {
    return evaluationIdentifier.getObjectUuid();
  }

  public String getRecordViewStub() {
    return evaluationIdentifier.getRecordViewStub();
  }

  public String getRecordInstanceId() {
    return evaluationIdentifier.getRecordInstanceId();
  }

  public String getProcessId() {
    return evaluationIdentifier.getProcessId();
  }

  public String getTaskId() {
    return evaluationIdentifier.getTaskId();
  }
}
