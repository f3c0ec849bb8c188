package com.appian.dl.replicator.stats;

import com.google.common.base.Optional;

import java.util.Date;

/**
 * Stands in for the maker's data layer replication statistics
 * (com.appian.dl.replicator.stats.ReplicationStats): what one replication run from a source to a
 * sink did and how long each of its steps took.
 */
public class ReplicationStats {
  /**
   * The keys of the source and of the sink of a replication.
   */
  public static final class SourceSinkKeyPair {
    private final String sourceKey;
    private final String sinkKey;

    public SourceSinkKeyPair(String sourceKey, String sinkKey) {
      this.sourceKey = sourceKey;
      this.sinkKey = sinkKey;
    }

    public String getSourceKey() {
      return sourceKey;
    }

    public String getSinkKey() {
      return sinkKey;
    }
  }

  private final Date startTs;
  private final SourceSinkKeyPair sourceSinkKeyPair;
  private Optional<String> actionTaken = Optional.absent();
  private long totalTimeMs;
  private long deleteTimeMs;
  private long loadTimeMs;
  private long upsertPrepareTimeMs;
  private long upsertPersistTimeMs;
  private Optional<ReplicationIncrementalUpdateStats> incrementalUpdateStats = Optional.absent();
  private Optional<ReplicationBulkLoadStats> bulkLoadStats = Optional.absent();

  public ReplicationStats(Date startTs, SourceSinkKeyPair sourceSinkKeyPair) {
    this.startTs = startTs;
    this.sourceSinkKeyPair = sourceSinkKeyPair;
  }

  public Date getStartTs() {
    return startTs;
  }

  public SourceSinkKeyPair getSourceSinkKeyPair() {
    return sourceSinkKeyPair;
  }

  public Optional<String> getActionTaken() {
    return actionTaken;
  }

  public void setActionTaken(String actionTaken) {
    this.actionTaken = Optional.fromNullable(actionTaken);
  }

  public long getTotalTimeMs() {
    return totalTimeMs;
  }

  public void setTotalTimeMs(long totalTimeMs) {
    this.totalTimeMs = totalTimeMs;
  }

  public long getDeleteTimeMs() {
    return deleteTimeMs;
  }

  public void setDeleteTimeMs(long deleteTimeMs) {
    this.deleteTimeMs = deleteTimeMs;
  }

  public long getLoadTimeMs() {
    return loadTimeMs;
  }

  public void setLoadTimeMs(long loadTimeMs) {
    this.loadTimeMs = loadTimeMs;
  }

  public long getUpsertPrepareTimeMs() {
    return upsertPrepareTimeMs;
  }

  public void setUpsertPrepareTimeMs(long upsertPrepareTimeMs) {
    this.upsertPrepareTimeMs = upsertPrepareTimeMs;
  }

  public long getUpsertPersistTimeMs() {
    return upsertPersistTimeMs;
  }

  public void setUpsertPersistTimeMs(long upsertPersistTimeMs) {
    this.upsertPersistTimeMs = upsertPersistTimeMs;
  }

  public Optional<ReplicationIncrementalUpdateStats> getIncrementalUpdateStats() {
    return incrementalUpdateStats;
  }

  public void setIncrementalUpdateStats(ReplicationIncrementalUpdateStats incrementalUpdateStats) {
    this.incrementalUpdateStats = Optional.fromNullable(incrementalUpdateStats);
  }

  public Optional<ReplicationBulkLoadStats> getBulkLoadStats() {
    return bulkLoadStats;
  }

  public void setBulkLoadStats(ReplicationBulkLoadStats bulkLoadStats) {
    this.bulkLoadStats = Optional.fromNullable(bulkLoadStats);
  }
}
