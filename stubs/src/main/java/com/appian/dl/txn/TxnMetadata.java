package com.appian.dl.txn;

import java.sql.Timestamp;
import java.util.List;

/**
 * Stands in for the maker's data layer transaction record (com.appian.dl.txn.TxnMetadata): the
 * changes made by one transaction.
 */
public interface TxnMetadata<T, I> {
  long getId();

  Timestamp getTs();

  List<TxnOp<T, I>> getOps();
}
