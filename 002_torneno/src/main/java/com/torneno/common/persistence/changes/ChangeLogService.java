package com.torneno.common.persistence.changes;

import com.appian.dl.txn.TxnIdOutOfTrackedRangeException;
import com.appian.dl.txn.TxnOpType;
import com.torneno.kougar.mapper.returns.KTxnMetadata;

/**
 * The engine's log of changes to stored objects: each entry, identified by an increasing id,
 * records one kind of change to objects of one type.
 */
public interface ChangeLogService {
  long getMaxChangeLogId();

  /**
   * How many of the latest entries the log keeps.
   */
  int getMaxNumChangeLogRows();

  /**
   * Up to batchSize entries with an id above sinceId, oldest first.
   *
   * @throws TxnIdOutOfTrackedRangeException when entries after sinceId are no longer kept
   */
  KTxnMetadata[] getLoggedChanges(long sinceId, int batchSize) throws TxnIdOutOfTrackedRangeException;

  /**
   * Appends one entry for each index of the three arrays: the kind of change, the type id and
   * the uuids of the objects changed.
   */
  void appendToChangeLog(TxnOpType[] ops, Long[] typeIds, String[][] uuids);
}
