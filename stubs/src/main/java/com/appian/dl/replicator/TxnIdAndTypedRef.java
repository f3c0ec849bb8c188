package com.appian.dl.replicator;

import com.appian.dl.repo.TypedRef;

import java.util.Objects;

/**
 * Stands in for the maker's data layer replication key (com.appian.dl.replicator.TxnIdAndTypedRef):
 * an object changed by one transaction.
 */
public class TxnIdAndTypedRef<T, I> {
  private final long txnId;
  private final TypedRef<T, I> typedRef;

  public TxnIdAndTypedRef(long txnId, TypedRef<T, I> typedRef) {
    this.txnId = txnId;
    this.typedRef = typedRef;
  }

  public long getTxnId() {
    return txnId;
  }

  public TypedRef<T, I> getTypedRef() {
    return typedRef;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof TxnIdAndTypedRef)) {
      return false;
    }
    TxnIdAndTypedRef<?, ?> other = (TxnIdAndTypedRef<?, ?>) o;
    return txnId == other.txnId && Objects.equals(typedRef, other.typedRef);
  }

  @Override
  public int hashCode() {
    return Objects.hash(txnId, typedRef);
  }
}
