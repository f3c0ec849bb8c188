package com.appian.dl.txn;

import com.appian.dl.repo.TypedRef;

import java.util.Set;

/**
 * Stands in for the maker's data layer change (com.appian.dl.txn.TxnOp): one kind of change made
 * to a set of objects.
 */
public interface TxnOp<T, I> {
  TxnOpType getOp();

  Set<TypedRef<T, I>> getRefs();
}
