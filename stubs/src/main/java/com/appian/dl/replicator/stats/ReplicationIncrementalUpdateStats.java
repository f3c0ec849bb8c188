package com.appian.dl.replicator.stats;

/**
 * Stands in for the maker's data layer statistics of an incremental update
 * (com.appian.dl.replicator.stats.ReplicationIncrementalUpdateStats): how many transactions it
 * replayed and how many objects it deleted, loaded and upserted.
 */
public class ReplicationIncrementalUpdateStats {
  private final long numTxns;
  private final long numDeletes;
  private final long numLoaded;
  private final long numUpserts;

  public ReplicationIncrementalUpdateStats(long numTxns, long numDeletes, long numLoaded, long numUpserts) {
    this.numTxns = numTxns;
    this.numDeletes = numDeletes;
    this.numLoaded = numLoaded;
    this.numUpserts = numUpserts;
  }

  public long getNumTxns() {
    return numTxns;
  }

  public long getNumDeletes() {
    return numDeletes;
  }

  public long getNumLoaded() {
    return numLoaded;
  }

  public long getNumUpserts() {
    return numUpserts;
  }
}
