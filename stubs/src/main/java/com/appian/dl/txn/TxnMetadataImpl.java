package com.appian.dl.txn;

import java.sql.Timestamp;
import java.util.List;

/**
 * Stands in for the maker's data layer transaction record (com.appian.dl.txn.TxnMetadataImpl).
 */
public class TxnMetadataImpl<T, I> implements TxnMetadata<T, I> {
  private final long id;
  private final Timestamp ts;
  private final List<TxnOp<T, I>> ops;

  public TxnMetadataImpl(long id, Timestamp ts, List<TxnOp<T, I>> ops) {
    this.id = id;
    this.ts = ts;
    this.ops = ops;
  }

  @Override
  public long getId() {
    return id;
  }

  @Override
  public Timestamp getTs() {
    return ts;
  }

  @Override
  public List<TxnOp<T, I>> getOps() {
    return ops;
  }

  @Override
  public String toString() {
    return "TxnMetadata[id=" + id + ", ts=" + ts + ", ops=" + ops + "]";
  }
}
