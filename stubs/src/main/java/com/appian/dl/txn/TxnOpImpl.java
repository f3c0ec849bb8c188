package com.appian.dl.txn;

import com.appian.dl.repo.TypedRef;

import java.util.Set;

/**
 * Stands in for the maker's data layer change (com.appian.dl.txn.TxnOpImpl).
 */
public class TxnOpImpl<T, I> implements TxnOp<T, I> {
  private final TxnOpType op;
  private final Set<TypedRef<T, I>> refs;

  public TxnOpImpl(TxnOpType op, Set<TypedRef<T, I>> refs) {
    this.op = op;
    this.refs = refs;
  }

  @Override
  public TxnOpType getOp() {
    return op;
  }

  @Override
  public Set<TypedRef<T, I>> getRefs() {
    return refs;
  }

  @Override
  public String toString() {
    return "TxnOp[op=" + op + ", refs=" + refs + "]";
  }
}
