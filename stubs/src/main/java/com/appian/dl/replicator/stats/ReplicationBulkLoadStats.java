package com.appian.dl.replicator.stats;

/**
 * Stands in for the maker's data layer statistics of a bulk load
 * (com.appian.dl.replicator.stats.ReplicationBulkLoadStats): how many objects it loaded and
 * upserted.
 */
public class ReplicationBulkLoadStats {
  private final long numLoaded;
  private final long numUpserts;

  public ReplicationBulkLoadStats(long numLoaded, long numUpserts) {
    this.numLoaded = numLoaded;
    this.numUpserts = numUpserts;
  }

  public long getNumLoaded() {
    return numLoaded;
  }

  public long getNumUpserts() {
    return numUpserts;
  }
}
