package com.appian.dl.txn;

/**
 * Stands in for the maker's data layer change kind (com.appian.dl.txn.TxnOpType).
 */
public enum TxnOpType {
  UPSERT,
  DELETE
}
