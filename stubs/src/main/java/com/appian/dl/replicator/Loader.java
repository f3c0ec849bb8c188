package com.appian.dl.replicator;

/**
 * Stands in for the maker's data layer loader (com.appian.dl.replicator.Loader): copies the
 * objects of one type from a source to the replica, a batch at a time.
 */
public interface Loader<T, I, D> {
  int getLoadingBatchSize();
}
