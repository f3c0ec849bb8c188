/*
 * Holds one transaction's metadata: a numeric id, a timestamp and a list of operations keyed and
 * valued by Long, exposed through the TxnMetadata interface. Either the three-argument constructor
 * fills every field, or the no-argument constructor leaves them empty for the setters to fill.
 */
package com.torneno.common.persistence.changes;

import com.appian.dl.txn.TxnMetadata;
import com.appian.dl.txn.TxnOp;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

public class KTxnMetadata implements
    TxnMetadata<Long, Long> {

  private long id;
  private Timestamp ts;
  private List<TxnOp<Long, Long>> ops;

  public KTxnMetadata() {

  }

  /**
   * The single operation is wrapped in a new growable list, so getOps starts as a one-element list
   * that more operations can be added to.
   */
  public KTxnMetadata(long id, Timestamp ts, TxnOp<Long, Long> op) {
    this.id = Preconditions.checkNotNull(id, "id");
    this.ts = Preconditions.checkNotNull(ts, "ts");
    this.ops = Lists.newArrayList(Preconditions.checkNotNull(op, "op"));
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public Timestamp getTs() {
    return ts;
  }

  public void setTs(Timestamp ts) {
    this.ts = ts;
  }

  public List<TxnOp<Long, Long>> getOps() {
    return ops;
  }

  /**
   * Replaces the ops with a fixed-size list view over the given array, so later writes to the
   * array show in the list, and adding or removing elements fails.
   */
  public void setOpsArray(KTxnOp[] kTxnOps) {
    Preconditions.checkNotNull(kTxnOps);
    this.ops = Arrays.<TxnOp<Long, Long>>asList(kTxnOps);
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append("KTxnMetadata [id=");
    builder.append(id);
    builder.append(", ts=");
    builder.append(ts);
    builder.append(", ops=");
    builder.append(ops);
    builder.append("]");
    return builder.toString();
  }

}
