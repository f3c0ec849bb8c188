package com.appian.dl.txn;

import java.util.List;

/**
 * Stands in for the maker's data layer transaction log (com.appian.dl.txn.TxnTracker): the
 * transactions made, by increasing id, for replicating them elsewhere.
 */
public interface TxnTracker {
  long getMaxTxnId();

  /**
   * How many of the latest transactions are kept.
   */
  int getMaxStoredTxns();

  /**
   * Up to batchSize transactions with an id above sinceId, oldest first.
   */
  List<TxnMetadata<Object, Object>> getTxns(long sinceId, int batchSize) throws TxnIdOutOfTrackedRangeException;

  boolean supportsAppend();

  void appendTxns(List<TxnMetadata<Object, Object>> txns);
}
