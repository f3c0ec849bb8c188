package com.torneno.common.persistence.changes;

import com.appian.dl.repo.TypedRef;
import com.appian.dl.txn.TxnOp;
import com.appian.dl.txn.TxnOpType;

import java.util.Set;

/**
 * One change of a logged transaction: its kind and the objects, by type id and id, it changed.
 */
public class KTxnOp implements TxnOp<Long, Long> {
  private final TxnOpType op;
  private final Set<TypedRef<Long, Long>> refs;

  public KTxnOp(TxnOpType op, Set<TypedRef<Long, Long>> refs) {
    this.op = op;
    this.refs = refs;
  }

  @Override
  public TxnOpType getOp() {
    return op;
  }

  @Override
  public Set<TypedRef<Long, Long>> getRefs() {
    return refs;
  }

  @Override
  public String toString() {
    return "KTxnOp[op=" + op + ", refs=" + refs + "]";
  }
}
